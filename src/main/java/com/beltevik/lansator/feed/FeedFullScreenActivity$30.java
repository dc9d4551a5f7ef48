/*
 * GIF export button handler. It detaches itself from more_export_gif and then calls
 * handleExportClick with true, where FeedFullScreenActivity$29 passes false.
 */
package com.beltevik.lansator.feed;

import android.view.View;

class FeedFullScreenActivity$30 implements View.OnClickListener {

    final FeedFullScreenActivity activity;

    FeedFullScreenActivity$30(FeedFullScreenActivity feedfullscreenactivity) {
        this.activity = feedfullscreenactivity;
    }

    public void onClick(View view) {
    	activity.more_export_gif.setOnClickListener(null);
        this.activity.handleExportClick(view, true);
    }
}
