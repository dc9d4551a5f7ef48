/*
 * Reveals the camera surface: it attaches the activity's mTouchListener to tap_receiver, then
 * makes mSurfaceView visible, so taps are handled once the preview shows.
 */
package com.beltevik.lansator.Camera;

import android.view.View;

import com.beltevik.lansator.R;

class ShowSurfaceRunnable implements Runnable {
    final CameraActivity activity;

    ShowSurfaceRunnable(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.findViewById(R.id.tap_receiver).setOnTouchListener(
                                                                    activity.mTouchListener);
        activity.mSurfaceView.setVisibility(View.VISIBLE);
    }
}
