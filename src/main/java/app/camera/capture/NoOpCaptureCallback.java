/*
 * Supplies a CaptureCallback that leaves every capture request unchanged, answers false to the
 * flagged variant whatever its flags, and ignores each capture result.
 */
package app.camera.capture;

import android.annotation.TargetApi;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Build;

/**
 * Does nothing!
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NoOpCaptureCallback extends CaptureCallback {

  @Override
  public void applyRequest(CaptureRequest.Builder request) {
  }

  @Override
  public boolean applyRequestWithFlags(CaptureRequest.Builder request, boolean capture, boolean inProgress) {
    return false;
  }

  @Override
  public void onCaptureResult(CaptureResult result) {
  }

}
