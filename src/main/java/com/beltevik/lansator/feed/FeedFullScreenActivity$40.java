/*
 * Runnable that calls activity.enableExportButtons; FeedFullScreenActivity$42 wraps the matching
 * disableExportButtons call.
 */
package com.beltevik.lansator.feed;

class FeedFullScreenActivity$40 implements Runnable {

    final FeedFullScreenActivity activity;

    FeedFullScreenActivity$40(FeedFullScreenActivity feedfullscreenactivity) {
        this.activity = feedfullscreenactivity;
    }

    public void run() {
    	activity.enableExportButtons();
    }
}
