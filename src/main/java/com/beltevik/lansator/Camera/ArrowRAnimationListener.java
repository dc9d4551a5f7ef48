/*
 * Keeps mArrowR's mAnimLR animation looping. Each time the animation ends, this listener
 * reattaches itself and restarts it on the same view until something such as HideArrowsRunnable
 * cancels it.
 */
package com.beltevik.lansator.Camera;

import android.view.animation.Animation;

class ArrowRAnimationListener implements Animation.AnimationListener{
    final CameraActivity activity;

    ArrowRAnimationListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The listener is re-registered before the restart so that the next end triggers another
        // restart.
        activity.mAnimLR.setAnimationListener(this);
        activity.mArrowR.startAnimation(activity.mAnimLR);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
