/*
 * Resets the activity's camera flags, stops the processor's sensor and orientation listeners,
 * closes the capture threads and stops any recording in progress, then releases the exit
 * semaphore.
 */
package com.beltevik.lansator.Camera;

/**
 * clean up runnable
 */
class CameraCleanupRunnable implements Runnable {

    final CameraActivity cameraActivity;

    CameraCleanupRunnable(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void run() {
        cameraActivity.stickyReturnedFromFullscreen = false;
        cameraActivity.countedCameraOpen = false;
        cameraActivity.mCameraPaused = true;
        cameraActivity.cameraThreadStarted = false;

        if (cameraActivity.mCameraProcessor != null) {
            cameraActivity.mCameraProcessor.unregisterSensorListener();
            cameraActivity.mCameraProcessor.stopOrientationListener();
        }
        if (cameraActivity.mCameraCaptureManager != null) {
            cameraActivity.mCameraCaptureManager.closeThreads();
        }

        if (cameraActivity.mIsRecording) {
            cameraActivity.stopRecording();
        }
        // Released last, so a thread waiting on this semaphore resumes only after every step above
        // has run.
        cameraActivity.mExitSemaphore.release();
    }

}
