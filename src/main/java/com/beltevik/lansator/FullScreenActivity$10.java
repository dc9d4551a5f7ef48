/*
 * Runnable that makes the activity's spinner visible (View.VISIBLE) and does nothing while the
 * spinner is still null.
 */
package com.beltevik.lansator;

class FullScreenActivity$10 implements Runnable {
    final FullScreenActivity activity;

    public void run() {
        if (activity.spinner != null) {
            activity.spinner.setVisibility(0);
        }
    }

    FullScreenActivity$10(FullScreenActivity activity) {
        this.activity = activity;
    }
}
