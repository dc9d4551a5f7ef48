/*
 * Sets the alpha of mArrowB, mArrowR and mArrowL to 0 and leaves mArrowT untouched; visibility is
 * unchanged, so the views keep their place in the layout.
 */
package com.beltevik.lansator.Camera;

class HideBottomRightLeftArrowsRunnable implements Runnable {
    final CameraActivity activity;

    HideBottomRightLeftArrowsRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.mArrowB.setAlpha(0f);
        activity.mArrowR.setAlpha(0f);
        activity.mArrowL.setAlpha(0f);
    }
}
