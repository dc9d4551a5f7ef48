/*
 * Keeps mArrowL's mAnimRL animation looping. Each time the animation ends, this listener
 * reattaches itself and restarts it on the same view until something such as HideArrowsRunnable
 * cancels it.
 */
package com.beltevik.lansator.Camera;

import android.view.animation.Animation;

class ArrowLAnimationListener implements Animation.AnimationListener{
    final CameraActivity activity;

    ArrowLAnimationListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The listener is re-registered before the restart so that the next end triggers another
        // restart.
        activity.mAnimRL.setAnimationListener(this);
        activity.mArrowL.startAnimation(activity.mAnimRL);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
