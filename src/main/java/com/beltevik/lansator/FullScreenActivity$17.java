/*
 * Click handler that calls saveThumbnail first and then startUploadScreen(true), in that order.
 */
package com.beltevik.lansator;

import android.view.View;

class FullScreenActivity$17 implements View.OnClickListener {
    final FullScreenActivity activity;

    public void onClick(View v) {
        activity.saveThumbnail();
        activity.startUploadScreen(true);
    }

    FullScreenActivity$17(FullScreenActivity activity) {
        this.activity = activity;
    }
}
