/*
 * Runnable that sets activity.progressBar to View.INVISIBLE (4), which undoes
 * FeedFullScreenActivity$41; the bar keeps its layout space.
 */
package com.beltevik.lansator.feed;

class FeedFullScreenActivity$43 implements Runnable {

    final FeedFullScreenActivity activity;

    FeedFullScreenActivity$43(FeedFullScreenActivity feedfullscreenactivity) {
        this.activity = feedfullscreenactivity;
    }

    public void run() {
        activity.progressBar.setVisibility(4);
    }

}
