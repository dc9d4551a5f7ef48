/*
 * Removes the small tutorial window from the layout; the window field must already be assigned.
 */
package com.beltevik.lansator.Camera;

import android.view.View;

/**
 * remove small tutorial
 */
class HideSmallTutorialRunnable implements Runnable {
    final CameraActivity cameraActivity;

    HideSmallTutorialRunnable(CameraActivity cameraActivity) {
       this.cameraActivity = cameraActivity;
    }

    @Override
    public void run() {
        cameraActivity.smallTutorialWindow.setVisibility(View.GONE);
    }
}
