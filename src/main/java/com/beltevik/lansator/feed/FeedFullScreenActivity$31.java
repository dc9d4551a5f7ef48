/*
 * Copy-link handler for the more menu. It detaches itself from more_copy, records the event via
 * registerFeedCopyDirectLink, copies with copyToClipboard, and then hides the menu.
 */
package com.beltevik.lansator.feed;

import android.view.View;

import com.beltevik.lansator.CountlyEvents;

class FeedFullScreenActivity$31 implements View.OnClickListener {

    final FeedFullScreenActivity activity;

    FeedFullScreenActivity$31(FeedFullScreenActivity feedfullscreenactivity) {
        this.activity = feedfullscreenactivity;
    }

    public void onClick(View view) {
            activity.more_copy.setOnClickListener(null);
            CountlyEvents.registerFeedCopyDirectLink();
            activity.copyToClipboard();
            activity.hideMoreMenu();
    }
}
