/*
 * Export button handler that detaches itself from more_export and calls handleExportClick with
 * false; FeedFullScreenActivity$30 does the same for the GIF button with true.
 */
package com.beltevik.lansator.feed;

import android.view.View;

class FeedFullScreenActivity$29 implements View.OnClickListener {

    final FeedFullScreenActivity activity;

    FeedFullScreenActivity$29(FeedFullScreenActivity feedfullscreenactivity) {
        this.activity = feedfullscreenactivity;
    }

    public void onClick(View view) {
    	activity.more_export.setOnClickListener(null);
        activity.handleExportClick(view, false);
    }
}
