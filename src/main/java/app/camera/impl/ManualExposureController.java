/*
 * Exposure handler that writes a fixed ISO and exposure time, taken from its public fields, into
 * capture requests. It does so only when the ranges are valid, focus is not locked and both values
 * are nonzero; a zero in either field leaves the request untouched.
 */
package app.camera.impl;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import app.camera.capture.ExposureRanges;

public class ManualExposureController extends ExposureRanges {

  public long exposureTime = 0;
  public int iso = 0;

  @Override
  public int getSensorOrientation() {
    // Reports orientation 0 for every camera.
    return 0;
  }

  @Override
  public void applyRequest(CaptureRequest.Builder request) {
  }

  @Override
  public boolean applyRequestWithFlags(CaptureRequest.Builder captureRequestBuilder, boolean lockFocus,
      boolean lockExposure) {
    // override exposure with the stored values
    if (this.rangesValid && !lockFocus && this.iso != 0 && this.exposureTime != 0) {
      // Auto exposure is switched off first, because camera2 uses the manual sensitivity and
      // exposure time only while AE mode is off.
      captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
      captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
      captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
      return true;
    }
    return false;
  }

  @Override
  public void onCaptureResult(CaptureResult result) {
  }

}
