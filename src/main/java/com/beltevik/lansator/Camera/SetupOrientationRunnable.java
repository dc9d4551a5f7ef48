/*
 * Sets up orientation tracking: it resets the window pixel format, gets the OrientationManager for
 * the activity's weak self-reference and registers that same reference as the listener. It then
 * enables the manager and creates new camera preferences.
 */
package com.beltevik.lansator.Camera;

import android.graphics.PixelFormat;

class SetupOrientationRunnable implements Runnable{
    final CameraActivity cameraActivity;

    SetupOrientationRunnable(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void run() {
        cameraActivity.getWindow().setFormat(PixelFormat.UNKNOWN);
        cameraActivity.orientationManager =
                OrientationManager.getInstance(cameraActivity.mWeakSelf);
        cameraActivity.orientationManager
                .setOrientationChangedListener(cameraActivity.mWeakSelf, cameraActivity.mWeakSelf);
        cameraActivity.orientationManager.enable();
        cameraActivity.mCameraPreferences = new CameraPreferences();
    }
}
