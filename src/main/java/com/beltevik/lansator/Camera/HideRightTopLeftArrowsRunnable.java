/*
 * Sets the alpha of mArrowR, mArrowT and mArrowL to 0 and leaves mArrowB untouched; visibility is
 * unchanged, so the views keep their place in the layout.
 */
package com.beltevik.lansator.Camera;

class HideRightTopLeftArrowsRunnable implements Runnable {
    final CameraActivity activity;

    HideRightTopLeftArrowsRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.mArrowR.setAlpha(0f);
        activity.mArrowT.setAlpha(0f);
        activity.mArrowL.setAlpha(0f);
    }
}
