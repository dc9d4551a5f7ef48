/*
 * Runnable that sets activity.progressBar to View.VISIBLE (0); FeedFullScreenActivity$43 hides it
 * again with INVISIBLE.
 */
package com.beltevik.lansator.feed;

class FeedFullScreenActivity$41 implements Runnable {

    final FeedFullScreenActivity activity;

    FeedFullScreenActivity$41(FeedFullScreenActivity feedfullscreenactivity) {
        this.activity = feedfullscreenactivity;
    }

    public void run() {
        activity.progressBar.setVisibility(0);
    }

}
