/*
 * Runnable whose only job is to call hideFullScreenTiltGuide on the captured activity.
 */
package com.beltevik.lansator;

class FullScreenActivity$11 implements Runnable {
    final FullScreenActivity activity;

    public void run() {
        activity.hideFullScreenTiltGuide();
    }

    FullScreenActivity$11(FullScreenActivity activity) {
        this.activity = activity;
    }
}
