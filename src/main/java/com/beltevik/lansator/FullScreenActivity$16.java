/*
 * Uploads the current image bundle, then swaps the static image view for the filter view (GONE,
 * then VISIBLE). Viewer motion is turned back on only if a viewer exists.
 */
package com.beltevik.lansator;

class FullScreenActivity$16 implements Runnable {
    final FullScreenActivity activity;

    public void run() {
        activity.uploadCurrentImageBundle();
        activity.imageView.setVisibility(8);
        activity.filterView.setVisibility(0);
        if (activity.lansatorViewer != null) {
            activity.lansatorViewer.setMotionEnabled(true);
        }
    }

    FullScreenActivity$16(FullScreenActivity activity) {
        this.activity = activity;
    }
}
