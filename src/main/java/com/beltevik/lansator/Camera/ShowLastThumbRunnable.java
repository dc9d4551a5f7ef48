/*
 * Shows the last-thumbnail button with the given bitmap; it is the counterpart of
 * HideLastThumbRunnable, which hides the button and clears its image.
 */
package com.beltevik.lansator.Camera;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Show recent thumb
 */
class ShowLastThumbRunnable implements Runnable {
    final Bitmap mostRecentThumb;
    final CameraActivity cameraActivity;

    ShowLastThumbRunnable(CameraActivity cameraActivity, Bitmap mostRecentThumb) {
       this.cameraActivity = cameraActivity;
        this.mostRecentThumb = mostRecentThumb;
    }

    @Override
    public void run() {
        cameraActivity.mLastThumbBt.setVisibility(View.VISIBLE);
        cameraActivity.mLastThumbBt.setImageBitmap(mostRecentThumb);
    }
}
