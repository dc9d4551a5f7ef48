/*
 * Forwards SurfaceHolder events to a PreviewSurface: each size change is stored on the owner and
 * then passed to its optional surfaceCallback, while creation and destruction are ignored.
 */
package app.camera.capture;

import android.view.SurfaceHolder;

import app.sdk.media.camera.preview.capture.PreviewSurface;

public class SurfaceCallbackProxy implements SurfaceHolder.Callback {

  public final PreviewSurface owner;

  public SurfaceCallbackProxy(PreviewSurface owner) {
    this.owner = owner;
  }


  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    // Storing the size first lets the forwarded callback read the new width and height from the
    // owner.
    this.owner.width = w;
    this.owner.height = h;
    if (this.owner.surfaceCallback != null) {
      this.owner.surfaceCallback.surfaceChanged(holder, format, w, h);
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {

  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

  }

}
