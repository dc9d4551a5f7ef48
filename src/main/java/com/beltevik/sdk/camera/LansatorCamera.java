/*
 * Declares the camera control contract, which adds to capture and preview control the means to
 * pick a front or back camera, open it with desired parameters, and set focus, exposure and
 * metering points and the flash. Each recording mode constant wraps the vislib mode value of the
 * same name, so callers can hand the wrapped value on.
 */
package com.beltevik.sdk.camera;

import lib.capture.sdk.camera.CameraCallback;
import lib.capture.sdk.camera.CameraHandle;
import lib.capture.sdk.camera.CameraParameters;
import lib.capture.sdk.camera.session.profile.CameraProfile;
import lib.capture.sdk.common.media.camera.CaptureControl;
import lib.capture.sdk.common.media.camera.PreviewControl;

public interface LansatorCamera extends CaptureControl, PreviewControl {
    enum CameraType {
        FRONT_CAMERA,
        BACK_CAMERA
    }

    public static enum LansatorRecordingMode {
        MANUAL(beltevik.vislib.LansatorRecordingMode.MANUAL),
        CAR(beltevik.vislib.LansatorRecordingMode.CAR),
        PORTRAIT(beltevik.vislib.LansatorRecordingMode.PORTRAIT),
        TURNTABLE(beltevik.vislib.LansatorRecordingMode.TURNTABLE);

        /**
         * The vislib mode value with the same name, fixed for each constant by the constructor.
         */
        public beltevik.vislib.LansatorRecordingMode vislibMode;

        LansatorRecordingMode(beltevik.vislib.LansatorRecordingMode mode) {
            this.vislibMode = mode;
        }
    }

    CameraHandle getCamera(CameraType camera);

    void setFocusPoint(float x, float y);

    void setCallback(CameraCallback callback) throws IllegalStateException;

    void open(CameraType camera, CameraParameters desiredParams)
            throws LansatorCameraException;

    void setFlash(boolean on);

    void setExposurePoint(float x, float y);

    void setMeteringPoint(float x, float y);

    void stopPreview();

    int getOrientation();

    CameraProfile getProfile();
}
