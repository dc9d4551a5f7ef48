/*
 * Runnable, built from a capture session state callback, that copies the preview view's layout
 * width and height onto the camera container. It does this only when auto-fit is on and a
 * container is attached, and then reads the zoom control from the settings.
 */
package app.camera.impl;

import android.view.ViewGroup;

import app.camera2.RecorderCallback;
import app.sdk.media.ext.ui.zoom.ZoomControl;

import com.beltevik.sdk.camera.impl.LansatorCamera2Impl;
import com.beltevik.sdk.ext.simplefyusecamera.SimpleLansatorCamera;

public class LayoutSyncRunnable implements Runnable {

  public LayoutSyncRunnable(LansatorCamera2Impl.SessionStateCallback owner) {
    this.owner = owner;
  }

  public final LansatorCamera2Impl.SessionStateCallback owner;

  @Override
  public void run() {
    RecorderCallback recordingListener = owner.impl.recorderCallback;
    if (recordingListener != null) {
      // Any non-null recorder callback must be a SimpleLansatorCamera.RecorderListener, or this
      // cast throws ClassCastException.
      SimpleLansatorCamera.RecorderListener holder = ((SimpleLansatorCamera.RecorderListener) recordingListener);
      if (holder.camera.settings.useAutoFit && holder.camera.container != null) {
        // The container's own params object is changed and set back, so the new size takes effect
        // in the next layout.
        ViewGroup.LayoutParams layoutParams = holder.camera.container.getLayoutParams();
        layoutParams.width = SimpleLansatorCamera.getPreview(holder.camera).getView().getLayoutParams().width;
        layoutParams.height = SimpleLansatorCamera.getPreview(holder.camera).getView().getLayoutParams().height;
        holder.camera.container.setLayoutParams(layoutParams);
      }
      ZoomControl zoomControl = holder.camera.settings.zoomControl;
    }
  }
}
