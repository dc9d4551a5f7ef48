/*
 * Feeds camera2 capture callbacks into the shared state of a CaptureController. Completed results
 * are queued while collection is on, and failed frames count toward ending a capture.
 */
package app.camera.capture;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import app.camera2.SettingsCallback;

/**
 * Capture callback that collects results and counts down failed frames
 * for a {@link CaptureController}.
 */
public class SessionCaptureCallback extends CameraCaptureSession.CaptureCallback {

  public final CaptureController controller;

  public SessionCaptureCallback(CaptureController controller) {
    this.controller = controller;
  }

  @Override
  public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
    super.onCaptureCompleted(session, request, result);
    // results is a LinkedBlockingQueue, a thread-safe queue, so adding from this callback needs no
    // extra lock.
    if (this.controller.collectResults) {
      this.controller.results.add(result);
    }
  }

  @Override
  public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
    super.onCaptureFailed(session, request, failure);


    // With countingDown set, a failed frame counts like a delivered image, and busy clears once
    // pendingFrames drops to zero or below; with pendingFrames at 2, any two failures or images
    // end the capture. Without countdown, a failure leaves busy unchanged.
    if (this.controller.countingDown) {
      this.controller.pendingFrames--;
      if (this.controller.pendingFrames <= 0) {
        SettingsCallback sink = controller.sink;
        controller.busy = false;
      }
    }
    else {
      SettingsCallback sink = controller.sink;
    }
  }

}
