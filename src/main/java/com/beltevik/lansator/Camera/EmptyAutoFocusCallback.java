/*
 * Passing this callback lets an auto-focus request go ahead while both the success flag and the
 * camera argument are discarded.
 */
package com.beltevik.lansator.Camera;

import android.hardware.Camera;

// A simple AutoFocusCallback implementation that does nothing.
class EmptyAutoFocusCallback implements Camera.AutoFocusCallback {
    final CameraActivity activity;

    EmptyAutoFocusCallback(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }
}
