/*
 * Locks auto-exposure on the camera by reading its parameters, setting the exposure lock and
 * applying them through setCameraParameters.
 */
package com.beltevik.lansator.Camera;

import android.hardware.Camera;

class LockAutoExposureRunnable implements Runnable {
    final CameraActivity activity;

    LockAutoExposureRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Holding mCameraLock makes the check and the update one step with respect to other code
        // that holds the same lock; nothing happens unless the camera exists and has started.
        synchronized (activity.mCameraLock) {
            if (activity.mCamera != null && activity.mCameraStarted) {
                Camera.Parameters params = activity.mCamera.getParameters();
                params.setAutoExposureLock(true);
                activity.setCameraParameters(params);
            }
        }
    }
}
