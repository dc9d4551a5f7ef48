/*
 * Auto-focus callback that cancels auto focus on the reporting camera once a focus pass ends,
 * whatever its result, and logs instead of throwing.
 */
package app.camera.impl;

import android.hardware.Camera;

import app.util.AppUtils;

/**
 * Callback that simply cancels auto focus
 * 
 */
public class AutoFocusCanceller implements Camera.AutoFocusCallback {

  @Override
  public void onAutoFocus(boolean success, Camera camera) {
    try {
      camera.cancelAutoFocus();
    } catch (Exception e) {
      AppUtils.logError("FyuseCamera1Impl", "Canceling autoFocus failed.");
    }
  }

}
