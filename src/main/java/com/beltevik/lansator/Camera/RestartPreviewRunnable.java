/*
 * Restarts the camera preview and then requests auto-focus; focusing needs a running preview, so
 * the order matters.
 */
package com.beltevik.lansator.Camera;

class RestartPreviewRunnable implements Runnable {
    final CameraActivity activity;

    RestartPreviewRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.attemptToStartPreview();
        activity.attemptToAutoFocus();
    }
}
