/*
 * Hides the progress indicator held in mFpq and skips the call while mFpq has not been set.
 */
package com.beltevik.lansator;

class FullScreenActivity$23 implements Runnable {
    final FullScreenActivity activity;

    public void run() {
        if (activity.mFpq != null) {
            activity.mFpq.hideProgressIndicator();
        }
    }

    FullScreenActivity$23(FullScreenActivity activity) {
        this.activity = activity;
    }
}
