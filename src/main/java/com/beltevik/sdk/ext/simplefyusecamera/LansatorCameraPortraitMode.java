package com.beltevik.sdk.ext.simplefyusecamera;

import app.camera2.Recorder;
import sdk.impl.core.ext.camera.overlay.FocusAware;

import com.beltevik.sdk.ext.simplefyusecamera.overlay.FocusExposureOverlay;

/**
 * Adds a focus and exposure overlay and forces portrait recording. configure runs in the
 * SimpleLansatorCamera constructor before the settings are copied, so these changes carry over.
 */
public class LansatorCameraPortraitMode extends LansatorCameraDefaultMode {
    @Override
    public void configure(SimpleLansatorCamera.Settings2 settings2) {
        FocusExposureOverlay overlay = new FocusExposureOverlay();
        settings2.overlays.add(overlay);
        if(overlay instanceof FocusAware) {
            settings2.focusOverlayEnabled = true;
        }
        settings2.orientation = Recorder.RecordingMode.PORTRAIT;
    }
}
