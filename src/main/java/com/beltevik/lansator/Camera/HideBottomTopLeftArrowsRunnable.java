/*
 * Sets the alpha of mArrowB, mArrowT and mArrowL to 0 and leaves mArrowR untouched; visibility is
 * unchanged, so the views keep their place in the layout.
 */
package com.beltevik.lansator.Camera;

class HideBottomTopLeftArrowsRunnable implements Runnable {
    final CameraActivity activity;

    HideBottomTopLeftArrowsRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.mArrowB.setAlpha(0f);
        activity.mArrowT.setAlpha(0f);
        activity.mArrowL.setAlpha(0f);
    }
}
