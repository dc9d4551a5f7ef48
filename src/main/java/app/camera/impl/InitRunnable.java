/*
 * Runnable, built from a camera device state callback, that initializes the owning camera
 * implementation. If a recorder callback is set, it then reads the zoom control from that
 * listener's camera settings.
 */
package app.camera.impl;

import app.camera2.RecorderCallback;
import app.sdk.media.ext.ui.zoom.ZoomControl;

import com.beltevik.sdk.camera.impl.LansatorCamera2Impl;
import com.beltevik.sdk.ext.simplefyusecamera.SimpleLansatorCamera;

import f.w.w;

public class InitRunnable implements Runnable {

  public InitRunnable(LansatorCamera2Impl.DeviceStateCallback owner) {
    this.owner = owner;
  }

  public final LansatorCamera2Impl.DeviceStateCallback owner;

  @Override
  public void run() {
    // Initialization errors are logged and swallowed, so the recorder lookup below still runs
    // after a failed initialize.
    try {
      owner.impl.initialize();
    } catch (Exception e) {
      w.a("FyuseCamera2Impl", "CameraDevice.StateCallback() :: onOpened() Failed initialization", e);
    }

    RecorderCallback recordingListener = owner.impl.recorderCallback;
    if (recordingListener != null) {
      // Casts the callback, so a non-null callback must be a SimpleLansatorCamera.RecorderListener or
      // this throws ClassCastException.
      ZoomControl zoomControl = ((SimpleLansatorCamera.RecorderListener) recordingListener).camera.settings.zoomControl;
    }
  }
}
