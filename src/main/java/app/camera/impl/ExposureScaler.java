package app.camera.impl;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;

import app.camera.capture.CameraConfHandler;
import app.camera.capture.CameraProfile;
import app.camera.capture.ExposureRanges;

/**
 * Scales the last captured ISO and exposure time against each other when exposure is locked,
 * within the ranges the device reports.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ExposureScaler extends ExposureRanges {

  public long exposureTime = 0;
  public int  iso          = 0;
  /**
   * Default ceiling for scaled ISO. onCameraOpened lowers it to the maximum analog sensitivity
   * where that is reported.
   */
  public int  maxIso       = 600;
  public boolean enabled = true;

  @Override
  public boolean applyRequestWithFlags(CaptureRequest.Builder captureRequestBuilder, boolean lockFocus,
      boolean lockExposure) {
    // ISO is multiplied by the factor and exposure time divided by it, which keeps ISO * time
    // constant. ISO 100 at 33 ms with factor 2 gives ISO 200 at 16.5 ms.
    if (lockExposure && this.rangesValid && this.enabled) {
      float deltaIsoSigned = 1;
      if (this.exposureTime != 0 && this.iso != 0) {
        // possible scaling factor based on ISO (a)
        float deltaISO = (this.isoRange.getLower().intValue() * 1.0f / this.iso);
        float deltaISOMax = (Math.min(this.maxIso, this.isoRange.getUpper().intValue()) * 1.0f / this.iso);
        // possible scaling factor based on exposure time (b)
        float deltaTimeMax = (exposureTime * 1.0f / Math.min(17000000,
            this.exposureTimeRange.getUpper().longValue()));
        float deltaTimeMin = (exposureTime * 1.0f / this.exposureTimeRange.getLower().longValue());
        // constrain delta so it doesn't go beyond a), b) or limits
        // but don't allow scaling factor reductions further than the minimal allowed
        deltaIsoSigned = deltaTimeMax > deltaISOMax || deltaISO > deltaTimeMin?1:Math.max(Math.max(deltaTimeMax, deltaISO), Math.min(4f, Math.min(deltaTimeMin, deltaISOMax)));
      }
      String d = "exposure scaling factor: " + deltaIsoSigned + " (ISO:" + this.iso + "->" + (this.iso * deltaIsoSigned)
          + ", time:" + (this.exposureTime * 1.0f) / 1000000 + "ms->" + (this.exposureTime * 1.0f)
          / 1000000 / deltaIsoSigned + "ms)";

      // override exposure
      captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
      captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, (int) (this.iso * deltaIsoSigned));
      captureRequestBuilder
          .set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long) (this.exposureTime / deltaIsoSigned));
      return true;
    }
    return false;
  }

  @Override
  public void applyRequest(CaptureRequest.Builder captureRequestBuilder) {
  }

  @Override
  public void onCaptureResult(CaptureResult result) {

    if (result instanceof TotalCaptureResult) {
      // save completed capture settings
      Integer readISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
      // A missing value resets to 0, which keeps the next factor at 1.
      this.iso = readISO != null ? readISO.intValue():0;
      Long readExpT = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
      this.exposureTime = readExpT != null ? readExpT.longValue():0;
    }

  }

  @Override
  public void onCameraOpened(CameraConfHandler handler, CameraProfile profile,
      CameraCharacteristics characteristics) {
    super.onCameraOpened(handler, profile, characteristics);
    // on non-legacy devices, cap the ISO at the max analog sensitivity
    Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    // A missing level or a LEGACY device keeps the current cap.
    if (level!=null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
      Integer maxA = characteristics.get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY);
      if(maxA!=null) {
        this.maxIso = Math.min(this.maxIso, maxA.intValue());
      }
    }
  }
}
