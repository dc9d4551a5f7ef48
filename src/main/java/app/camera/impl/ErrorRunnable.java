/*
 * Runnable that holds a camera access exception and the error callback that reported it. When run,
 * it reaches the owner's recorder callback and reads the zoom control from that listener's camera
 * settings.
 */
package app.camera.impl;

import android.hardware.camera2.CameraAccessException;

import app.camera2.RecorderCallback;
import app.sdk.media.ext.ui.zoom.ZoomControl;

import com.beltevik.sdk.camera.impl.LansatorCamera2Impl;
import com.beltevik.sdk.ext.simplefyusecamera.SimpleLansatorCamera;

public class ErrorRunnable implements Runnable {

  public ErrorRunnable(LansatorCamera2Impl.AccessErrorCallback owner, CameraAccessException cause) {
    this.owner = owner;
    this.error = cause;
  }

  /**
   * Callback whose camera implementation supplies the recorder callback read in run.
   */
  public final LansatorCamera2Impl.AccessErrorCallback owner;
  public final CameraAccessException error;

  @Override
  public void run() {
    // Does nothing without a recorder callback. A non-null callback must be a
    // SimpleLansatorCamera.RecorderListener.
    RecorderCallback recordingListener = owner.impl.recorderCallback;
    if (recordingListener != null) {
      ZoomControl zoomControl = ((SimpleLansatorCamera.RecorderListener) recordingListener).camera.settings.zoomControl;
    }
  }
}
