/*
 * An auto-focus callback that cancels auto-focus on the activity's mCamera whatever the result,
 * ignoring both the success flag and the camera passed in.
 */
package com.beltevik.lansator.Camera;

import android.hardware.Camera;

import com.beltevik.lansator.DLog;

class CancelAutoFocusCallback implements Camera.AutoFocusCallback {
    final CameraActivity activity;

    CancelAutoFocusCallback(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // A RuntimeException from the camera is logged and not rethrown, so a failed cancel does
        // not escape the callback.
        try {
            activity.mCamera.cancelAutoFocus();
        } catch (RuntimeException ex) {
            DLog.printErrorWithStackTrace(ex);
            DLog.e("CameraActivity", "Canceling auto-focus failed.");
        }
    }
}
