/*
 * Locks auto white balance on the camera by reading its parameters, setting the white-balance lock
 * and applying them through setCameraParameters.
 */
package com.beltevik.lansator.Camera;

import android.hardware.Camera;

class LockWhiteBalanceRunnable implements Runnable {
    final CameraActivity activity;

    LockWhiteBalanceRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Does nothing unless mCamera is set and mCameraStarted is true.
        if (activity.mCamera != null && activity.mCameraStarted) {
            Camera.Parameters params = activity.mCamera.getParameters();
            params.setAutoWhiteBalanceLock(true);
            activity.setCameraParameters(params);
        }
    }
}
