/*
 * Hides the small tutorial window and also the video surface; only vidSurface is null-checked,
 * because it may not exist.
 */
package com.beltevik.lansator.Camera;

import android.view.View;

/**
 * Remove camera tutorial views
 */
class HideTutorialViewsRunnable implements Runnable {
    final CameraActivity cameraActivity;

    HideTutorialViewsRunnable(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void run() {
        cameraActivity.smallTutorialWindow.setVisibility(View.GONE);
        if (cameraActivity.vidSurface != null) {
            cameraActivity.vidSurface.setVisibility(View.GONE);
        }
    }
}
