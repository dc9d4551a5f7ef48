/*
 * A click handler for closeCamera that closes the camera and finishes the activity.
 */
package com.beltevik.lansator.Camera;

import android.view.View;

class CloseCameraClickListener implements View.OnClickListener {
    final CameraActivity activity;

    CloseCameraClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The listener is detached first so that a second tap cannot start closeCameraAndFinish
        // again.
        activity.closeCamera.setOnClickListener(null);
        activity.closeCameraAndFinish();
    }
}
