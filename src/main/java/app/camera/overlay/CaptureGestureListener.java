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
    // Set before the readiness check, so releasing the finger is handled even when no capture
    // starts.
    overlay.hintShown = true;

    CameraFragment s = ((CameraFragment.OverlayHost) host).cameraFragment;
    if (CameraFragment.checkReady(s))
    {
      if (!CameraFragment.getCaptureControl(s).getRecording()) {
        // The name uses milliseconds: 12345678 ms becomes fy-12345678.jpg.
        CameraFragment.getCaptureControl(s).startCapture( new File(MediaUtils.publicFyusesDir, StringUtil.newBuilder("fy-").append(System.currentTimeMillis()).append(".jpg").toString() ) );
        CameraFragment.getCameraPreview(s).setEnabled(false); // stop responding to touch until capture is in place
      }
    }

    super.onLongPress(e);
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent e) {
    CameraFragment s = ((CameraFragment.OverlayHost) host).cameraFragment;

    if (CameraFragment.checkReady(s))
    {
      if (CameraFragment.getCaptureControl(s).getRecording()) {
        CameraFragment.getCaptureControl(s).stopCapture();
      } else {
        CameraFragment.getCaptureControl(s).startCapture( new File(MediaUtils.publicFyusesDir, StringUtil.newBuilder("fy-").append(System.currentTimeMillis()).append(".jpg").toString() ) );
        CameraFragment.getCameraPreview(s).setEnabled(false); // stop responding to touch until capture is in place
      }
    }

    return super.onSingleTapConfirmed(e);
  }
}
