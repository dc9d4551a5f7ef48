/*
 * Turns gestures on the recording overlay into capture commands on the camera fragment reached
 * through the overlay's host. A single tap toggles recording. A long press starts recording and
 * sets overlay.hintShown; CaptureTouchDetector reads that flag when the finger lifts and stops the
 * recording, giving press-and-hold capture. Both paths first check that the fragment is ready, and
 * they disable the preview after starting until a capture result enables it again.
 */
package app.camera.overlay;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.camera.CameraFragment;
import app.util.MediaUtils;
import app.util2.StringUtil;

import java.io.File;

public final class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener {
  public final RecordingOverlay overlay;
  public final RecordingOverlay.OverlayContainer host;

  public CaptureGestureListener(RecordingOverlay overlay, RecordingOverlay.OverlayContainer host) {
    super();

    this.overlay = overlay;
    this.host = host;
  }

  @Override
  public void onLongPress(MotionEvent e) {
    // Set before any check, even if recording is already running, so the next finger lift stops
    // any active recording.
    overlay.hintShown = true;

    // The host must be a CameraFragment.OverlayHost, or the cast throws.
    CameraFragment cameraFragment = ((CameraFragment.OverlayHost) host).cameraFragment;
    if (CameraFragment.checkReady(cameraFragment))
    {
      if (!CameraFragment.getCaptureControl(cameraFragment).getRecording()) {
        // The name uses milliseconds: 12345678 ms becomes fy-12345678.jpg.
        CameraFragment.getCaptureControl(cameraFragment).startCapture( new File(MediaUtils.publicFyusesDir, StringUtil.newBuilder("fy-").append(System.currentTimeMillis()).append(".jpg").toString() ) );
        CameraFragment.getCameraPreview(cameraFragment).setEnabled(false); // stop responding to touch until capture is in place
      }
    }

    super.onLongPress(e);
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent e) {
    CameraFragment cameraFragment = ((CameraFragment.OverlayHost) host).cameraFragment;

    if (CameraFragment.checkReady(cameraFragment))
    {
      // With recording active, a tap only stops it; the preview stays as it is.
      if (CameraFragment.getCaptureControl(cameraFragment).getRecording()) {
        CameraFragment.getCaptureControl(cameraFragment).stopCapture();
      } else {
        CameraFragment.getCaptureControl(cameraFragment).startCapture( new File(MediaUtils.publicFyusesDir, StringUtil.newBuilder("fy-").append(System.currentTimeMillis()).append(".jpg").toString() ) );
        CameraFragment.getCameraPreview(cameraFragment).setEnabled(false); // stop responding to touch until capture is in place
      }
    }

    return super.onSingleTapConfirmed(e);
  }
}
