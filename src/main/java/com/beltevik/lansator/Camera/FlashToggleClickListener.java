/*
 * Toggles the flash on click, but only while the activity's flash lock is free. It flips
 * isFlashOn, animates in a theme-tinted icon for the new state and then switches the torch.
 */
package com.beltevik.lansator.Camera;

import android.view.View;

import com.beltevik.lansator.helpers.UIHelper;

class FlashToggleClickListener implements View.OnClickListener {
    final CameraActivity cameraActivity;
    FlashToggleClickListener(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive while the lock is held are dropped, not queued, so the next toggle
        // works only after the lock is released elsewhere.
        if (cameraActivity.flashLock.tryAcquire()) {
            cameraActivity.isFlashOn = !cameraActivity.isFlashOn;
            if (cameraActivity.isFlashOn) {
                cameraActivity.animateAndSetFlash(
                        UIHelper.getSupportTintedVectorDrawable(cameraActivity,
                                2130838624, UIHelper
                                        .getThemeColor(cameraActivity,
                                                2130772216)));
            } else {
                cameraActivity.animateAndSetFlash(
                        UIHelper.getSupportTintedVectorDrawable(cameraActivity,
                                2130838623, UIHelper
                                        .getThemeColor(cameraActivity,
                                                2130772216)));
            }
            cameraActivity.startStopTorchForCamera();
        }
    }
}
