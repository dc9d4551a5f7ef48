/*
 * Shows the deleting dialog unless the activity is finishing, because showing a dialog for a
 * finishing activity can fail.
 */
package com.beltevik.lansator;

class FullScreenActivity$14 implements Runnable {
    final FullScreenActivity activity;

    public void run() {
        if (!activity.isFinishing()) {
            activity.deletingDialog.show();
        }
    }

    FullScreenActivity$14(FullScreenActivity activity) {
        this.activity = activity;
    }
}
