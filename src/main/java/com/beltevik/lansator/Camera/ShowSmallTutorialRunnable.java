/*
 * Makes the small tutorial window visible again, undoing HideSmallTutorialRunnable; the window
 * field must already be assigned.
 */
package com.beltevik.lansator.Camera;

import android.view.View;

/**
 * Show small tutorial.
 */
class ShowSmallTutorialRunnable implements Runnable{

    final CameraActivity cameraActivity;

    ShowSmallTutorialRunnable(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void run() {
        cameraActivity.smallTutorialWindow.setVisibility(View.VISIBLE);
    }
}
