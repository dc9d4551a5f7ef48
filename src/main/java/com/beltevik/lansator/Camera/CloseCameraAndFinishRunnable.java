/*
 * Wraps the activity's closeCameraAndFinish call in a Runnable so it can be posted or run on
 * another thread.
 */
package com.beltevik.lansator.Camera;

/**
 * close camera and finish
 */
class CloseCameraAndFinishRunnable implements Runnable{
    final CameraActivity cameraActivity;
    CloseCameraAndFinishRunnable(CameraActivity cameraActivity){
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void run() {
        cameraActivity.closeCameraAndFinish();
    }
}
