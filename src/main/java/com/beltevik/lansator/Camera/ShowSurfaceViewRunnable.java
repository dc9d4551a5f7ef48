/*
 * Attaches mTouchListener to the tap_receiver view and then sets mSurfaceView to VISIBLE; both
 * steps change views, so it must run on the UI thread.
 */
package com.beltevik.lansator.Camera;

import android.view.View;

import com.beltevik.lansator.R;

class ShowSurfaceViewRunnable implements Runnable {
    final CameraActivity activity;

    ShowSurfaceViewRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.findViewById(R.id.tap_receiver).setOnTouchListener(
                                                                    activity.mTouchListener);
        activity.mSurfaceView.setVisibility(View.VISIBLE);
    }
}
