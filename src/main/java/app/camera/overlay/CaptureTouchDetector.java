/*
 * Wraps GestureDetector to finish press-and-hold recording. When a finger lifts after a long press
 * has set hintShown, it stops any active recording and clears the flag. It then passes every event
 * on to normal gesture detection.
 */
package app.camera.overlay;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.camera.CameraFragment;

public final class CaptureTouchDetector extends GestureDetector {
  public final RecordingOverlay overlay;
  public final RecordingOverlay.OverlayContainer host;

  public CaptureTouchDetector(
      RecordingOverlay overlay,
      RecordingOverlay.OverlayContainer host,
      Context context,
      OnGestureListener listener) {
    super(context, listener);

    this.overlay = overlay;
    this.host = host;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      if (overlay.hintShown) {
        CameraFragment cameraFragment = ((CameraFragment.OverlayHost) host).cameraFragment;

        if (CameraFragment.getCaptureControl(cameraFragment).getRecording()) {
          CameraFragment.getCaptureControl(cameraFragment).stopCapture();
        }

        // Cleared so that later lifts after ordinary taps don't stop a recording the tap started.
        overlay.hintShown = false;
      }
    }

    // All actions are forwarded, including the handled lift, so the listener still sees taps and
    // long presses.
    return super.onTouchEvent(event);
  }
}
