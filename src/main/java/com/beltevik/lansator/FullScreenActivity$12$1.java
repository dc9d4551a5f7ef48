/*
 * Runs on the UI thread once all slices are processed: it hides the spinner (View.GONE) and
 * registers the full-load event.
 */
package com.beltevik.lansator;

class FullScreenActivity$12$1 implements Runnable {
    final FullScreenActivity$12 callback;

    public void run() {
        callback.activity.spinner.setVisibility(8);
        CountlyEvents.registerFullScreenLoadedEntireLansator();
    }

    FullScreenActivity$12$1(FullScreenActivity$12 callback) {
        this.callback = callback;
    }
}
