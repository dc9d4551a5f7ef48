/*
 * Animation listener that acts only at the end, setting more_menu to View.INVISIBLE (4); the call
 * is skipped when more_menu is null.
 */
package com.beltevik.lansator.feed;

import android.view.animation.Animation;

class FeedFullScreenActivity$34 implements Animation.AnimationListener {

    final FeedFullScreenActivity activity;

    FeedFullScreenActivity$34(FeedFullScreenActivity feedfullscreenactivity) {
        this.activity = feedfullscreenactivity;
    }

    /**
     * Hiding on end keeps the menu drawn for the whole animation.
     */
    public void onAnimationEnd(Animation animation) {
        if(activity.more_menu != null)
            activity.more_menu.setVisibility(4);
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
