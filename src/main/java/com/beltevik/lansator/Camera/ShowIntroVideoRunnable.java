/*
 * Unless the activity is finishing, opens its private preferences (named after CameraActivity) if
 * they are not loaded yet. sharedPrefs is therefore set before showIntroVideoIfNeeded runs.
 */
package com.beltevik.lansator.Camera;

import android.content.Context;

class ShowIntroVideoRunnable implements Runnable{

    final CameraActivity cameraActivity;

    ShowIntroVideoRunnable(CameraActivity cameraActivity) {

        this.cameraActivity = cameraActivity;
    }

    @Override
    public void run() {
        if (!cameraActivity.isFinishing()) {
            if (cameraActivity.sharedPrefs == null) {
                cameraActivity.sharedPrefs =
                        cameraActivity.getSharedPreferences(CameraActivity.class.getSimpleName(),
                                Context.MODE_PRIVATE);
            }
            cameraActivity.showIntroVideoIfNeeded();
        }
    }
}
