/*
 * Sets the alpha of mArrowB, mArrowT and mArrowR to 0 and leaves mArrowL untouched; visibility is
 * unchanged, so the views keep their place in the layout.
 */
package com.beltevik.lansator.Camera;

class HideBottomTopRightArrowsRunnable implements Runnable {
    final CameraActivity activity;

    HideBottomTopRightArrowsRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.mArrowB.setAlpha(0f);
        activity.mArrowT.setAlpha(0f);
        activity.mArrowR.setAlpha(0f);
    }
}
