package app.camera3;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.beltevik.sdk.common.LansatorSDK;

import app.util2.StringUtil;
import app.util.AppUtils;

public class CameraSupport
{

    public static boolean backCamera = false;
    public static boolean frontCamera = false;
    public static boolean detected = false;

    /**
     * Runs the camera scan on the first call, then returns the cached flag.
     */
    public static boolean getFrontCamera()
    {
        detectCameras();
        return frontCamera;
    }

    public static boolean getBackCamera()
    {
        detectCameras();
        return backCamera;
    }

    /**
     * Scans at most once successfully per process. Results stay in the static flags, and detected
     * is set only after every camera ID was read.
     */
    public static void detectCameras()
    {
        if(!detected)
        {
            CameraManager cm = (CameraManager) LansatorSDK.getContext().getSystemService(Context.CAMERA_SERVICE);
            try
            {
                for(String cameraId : cm.getCameraIdList())
                {
                    // Get the characteristics for the camera
                    CameraCharacteristics characteristics = cm.getCameraCharacteristics(cameraId);

                    int mHardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    // Cameras at the legacy hardware level, or reporting a negative level, are
                    // counted as neither front nor back.
                    if(mHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY ||
                            mHardwareLevel < 0)
                    {
                        continue;
                    }

                    // Check to see if we can use the front-facing camera
                    if(characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)
                    {
                        // Only if the device supports Camera2 API's and has a front-facing camera do we
                        // set our flag and enable the feature.
                        frontCamera = true;
                    }
                    // Check to see if we can use the back-facing camera
                    if(characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK)
                    {
                        // Only if the device supports Camera2 API's and has a back-facing camera do we
                        // set our flag and enable the feature.
                        backCamera = true;
                    }

                }
                // Reached only when the loop completes. A CameraAccessException leaves detected
                // false, so the next call scans again. Flags already set to true keep that value.
                detected = true;
            }
            catch(CameraAccessException e)
            {
                AppUtils.logWarning("Fyulytics", StringUtil.newBuilder("Checking for Camera 2 Support failed :: ").append(e.getMessage()).toString());
            }
        }
    }
}
