package app.camera.capture;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;

import app.camera2.CaptureCallback;

/**
 * Base exposure controller that reads the ISO and exposure-time ranges of the camera.
 */
@TargetApi(21)
public abstract class ExposureRanges implements CaptureCallback {
    // The minimum/maximum iso values.
    public Range<Integer> isoRange;
    // The minimum/maximum exposure time values.
    public Range<Long> exposureTimeRange;
    // A flag indicating whether the minimum/maximum iso values and the exposure times can be used or not.
    public boolean rangesValid;

    /**
     * This class assigns it only in the constructor, to 0.
     */
    public int sensorOrientation;

    public ExposureRanges() {
        rangesValid = false;
        sensorOrientation = 0;
    }

    @Override
    public int getSensorOrientation() {
        return sensorOrientation;
    }

    /**
     * Ranges are read only for non-legacy devices that list AE mode OFF. An early return leaves
     * the fields from any earlier call unchanged, including rangesValid.
     */
    @Override
    public void onCameraOpened(CameraConfHandler camera, CameraProfile profile, CameraCharacteristics characteristics) {
        Integer hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (hardwareLevel == null || hardwareLevel.intValue() == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            return;
        }

        boolean hasAutomaticExposure = false;
        int[] exposureModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (exposureModes != null) {
            for (int mode : exposureModes) {
                if (mode == CameraMetadata.CONTROL_AE_MODE_OFF) {
                    hasAutomaticExposure = true;
                }
            }
        }
        if (!hasAutomaticExposure) {
            return;
        }

        isoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        exposureTimeRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        // Both ranges must be present; a single null range marks the pair unusable.
        rangesValid = !(isoRange == null || exposureTimeRange == null);
    }
}
