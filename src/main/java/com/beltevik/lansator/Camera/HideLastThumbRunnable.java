/*
 * Hides the last-thumbnail button and clears its bitmap; INVISIBLE keeps the button's space in the
 * layout.
 */
package com.beltevik.lansator.Camera;

import android.view.View;

class HideLastThumbRunnable implements Runnable{
    final CameraActivity cameraActivity;
    HideLastThumbRunnable (CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }
    @Override
    public void run() {
        cameraActivity.mLastThumbBt.setVisibility(View.INVISIBLE);
        cameraActivity.mLastThumbBt.setImageBitmap(null);
    }
}
