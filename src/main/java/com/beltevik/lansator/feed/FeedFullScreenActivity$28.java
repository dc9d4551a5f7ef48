/*
 * Close handler for the more menu. Before hiding the menu it clears the click listeners on the
 * close view given at construction and on more_bg.
 */
package com.beltevik.lansator.feed;

import android.view.View;

class FeedFullScreenActivity$28 implements View.OnClickListener {

    final FeedFullScreenActivity activity;

    FeedFullScreenActivity$28(FeedFullScreenActivity feedfullscreenactivity, View view) {
        this.activity = feedfullscreenactivity;
        more_close = view;
    }

    public void onClick(View view) {
    	// hide more menu
        more_close.setOnClickListener(null);
        activity.more_bg.setOnClickListener(null);
        activity.hideMoreMenu();
    }

    final View more_close;
}
