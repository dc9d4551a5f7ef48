/*
 * Keeps mArrowB's mAnimDU animation looping. Each time the animation ends, this listener
 * reattaches itself and restarts it on the same view until something such as HideArrowsRunnable
 * cancels it.
 */
package com.beltevik.lansator.Camera;

import android.view.animation.Animation;

class ArrowBAnimationListener implements Animation.AnimationListener{
    final CameraActivity activity;

    ArrowBAnimationListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The listener is re-registered before the restart so that the next end triggers another
        // restart.
        activity.mAnimDU.setAnimationListener(this);
        activity.mArrowB.startAnimation(activity.mAnimDU);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
