/*
 * Runnable that calls activity.disableExportButtons; FeedFullScreenActivity$40 reverses it with
 * enableExportButtons.
 */
package com.beltevik.lansator.feed;

class FeedFullScreenActivity$42 implements Runnable {

    final FeedFullScreenActivity activity;

    FeedFullScreenActivity$42(FeedFullScreenActivity feedfullscreenactivity) {
        this.activity = feedfullscreenactivity;
    }

    public void run() {
    	activity.disableExportButtons();
    }
}
