/*
 * Puts a bitmap on the last-thumbnail button over a background color resolved from the theme.
 * Unlike ShowLastThumbRunnable, it leaves the button's visibility unchanged.
 */
package com.beltevik.lansator.Camera;

import android.graphics.Bitmap;

import com.beltevik.lansator.helpers.UIHelper;

/**
 * Show recent thumb
 */
class SetLastThumbRunnable implements Runnable{

    final Bitmap image;
    final CameraActivity cameraActivity;

    SetLastThumbRunnable(CameraActivity cameraActivity, Bitmap image) {
        this.cameraActivity = cameraActivity;
        this.image = image;
    }

    @Override
    public void run() {
        cameraActivity.mLastThumbBt
                .setBackgroundColor(UIHelper.getThemeColor(cameraActivity, 2130772223));

        cameraActivity.mLastThumbBt.setImageBitmap(image);
    }
}
