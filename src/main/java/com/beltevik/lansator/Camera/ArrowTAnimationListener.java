/*
 * Keeps mArrowT's mAnimUD animation looping. Each time the animation ends, this listener
 * reattaches itself and restarts it on the same view until something such as HideArrowsRunnable
 * cancels it.
 */
package com.beltevik.lansator.Camera;

import android.view.animation.Animation;

class ArrowTAnimationListener implements Animation.AnimationListener{
    final CameraActivity activity;

    ArrowTAnimationListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The listener is re-registered before the restart so that the next end triggers another
        // restart.
        activity.mAnimUD.setAnimationListener(this);
        activity.mArrowT.startAnimation(activity.mAnimUD);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
