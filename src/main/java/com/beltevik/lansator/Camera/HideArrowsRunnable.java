/*
 * Stops the arrow guidance. It hides arrowsLayout, cancels the four mMove and the four mAnim
 * animations, and clears any animation still attached to each arrow view.
 */
package com.beltevik.lansator.Camera;

import android.view.View;

class HideArrowsRunnable implements Runnable {
    final CameraActivity activity;

    HideArrowsRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The null check covers an arrowsLayout that is not set yet, and the visibility check
        // skips a redundant update.
        if (activity.arrowsLayout != null && activity.arrowsLayout.getVisibility() != View.GONE) {
            activity.arrowsLayout.setVisibility(View.GONE);
        }
        activity.mMoveB.cancel();
        activity.mMoveL.cancel();
        activity.mMoveR.cancel();
        activity.mMoveT.cancel();
        activity.mAnimDU.cancel();
        activity.mAnimUD.cancel();
        activity.mAnimLR.cancel();
        activity.mAnimRL.cancel();
        // The clearAnimation calls come after every cancel, so each arrow view ends with no
        // animation attached even if a listener restarted one when it was cancelled.
        activity.mArrowR.clearAnimation();
        activity.mArrowL.clearAnimation();
        activity.mArrowT.clearAnimation();
        activity.mArrowB.clearAnimation();
    }
}
