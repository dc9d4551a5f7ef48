/*
 * Click handler that closes fullscreen through the activity's closeFullscreen whenever its view is
 * clicked.
 */
package com.beltevik.lansator;

import android.view.View;

class FullScreenActivity$4 implements View.OnClickListener {
    final FullScreenActivity activity;

    public void onClick(View view) {
        activity.closeFullscreen();
    }

    FullScreenActivity$4(FullScreenActivity activity) {
        this.activity = activity;
    }
}
