/*
 * Hides the message banner by setting both message_container and message_text to GONE; it changes
 * views, so it must run on the UI thread.
 */
package com.beltevik.lansator.Camera;

import android.view.View;

import com.beltevik.lansator.R;

class ClearMessageRunnable implements Runnable {
    final CameraActivity activity;

    ClearMessageRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.findViewById(R.id.message_container).setVisibility(View.GONE);
        activity.findViewById(R.id.message_text).setVisibility(View.GONE);
    }
}
