/*
 * Runnable that simply calls uploadCurrentImageBundle on the captured activity when run.
 */
package com.beltevik.lansator;

class FullScreenActivity$15 implements Runnable {
    final FullScreenActivity activity;

    public void run() {
        activity.uploadCurrentImageBundle();
    }

    FullScreenActivity$15(FullScreenActivity activity) {
        this.activity = activity;
    }
}
