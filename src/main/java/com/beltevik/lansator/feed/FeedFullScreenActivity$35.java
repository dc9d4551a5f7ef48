/*
 * Runnable that shows activity.alertDialogError. The dialog must already be built when run()
 * executes, because it is used without a null check.
 */
package com.beltevik.lansator.feed;

class FeedFullScreenActivity$35 implements Runnable {

    final FeedFullScreenActivity activity;

    FeedFullScreenActivity$35(FeedFullScreenActivity feedfullscreenactivity) {
        this.activity = feedfullscreenactivity;
    }

    public void run() {
        activity.alertDialogError.show();
    }

}
