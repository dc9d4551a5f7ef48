/*
 * Hides the camera guide layout when it is run, and does nothing when the lookup finds no view
 * with that id.
 */
package com.beltevik.lansator.Camera;

import android.view.View;

import com.beltevik.lansator.R;

class HideGuideViewRunnable implements Runnable {
    final CameraActivity cameraActivity;

    HideGuideViewRunnable(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void run() {
        View guideView = cameraActivity.findViewById(R.id.camera_guide_view_layout);
        if (guideView != null) {
            guideView.setVisibility(View.GONE);
        }
    }
}
