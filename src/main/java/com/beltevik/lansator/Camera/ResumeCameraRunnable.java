/*
 * Launches the asynchronous camera reopen, then clears the cameraThreadStarted flag.
 */
package com.beltevik.lansator.Camera;

class ResumeCameraRunnable implements Runnable {
    final CameraActivity activity;

    ResumeCameraRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.resumeCameraOpenAsync();
        activity.cameraThreadStarted = false;
    }
}
