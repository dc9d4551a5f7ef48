/*
 * Ties a SurfaceHolder's lifecycle to a camera: each surface size change records the new width and
 * height in the shared preview state and opens the camera with mirroring on, and destruction turns
 * mirroring off and releases the camera.
 */
package app.camera.internal;

import android.view.SurfaceHolder;

import com.beltevik.sdk.ext.simplefyusecamera.SimpleLansatorCamera;

public class SurfaceCallback implements SurfaceHolder.Callback {
  
  public final SimpleLansatorCamera.SurfacePreview sizeState;
  
  public SurfaceCallback(final SimpleLansatorCamera.SurfacePreview sizeState) {
    
    this.sizeState = sizeState;
  }
  
  /**
   * Nothing happens on creation; opening waits for surfaceChanged, which the holder calls with the
   * first size.
   */
  @Override
  public void surfaceCreated(final SurfaceHolder holder) {
  }
  
  @Override
  public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
    
    // Width and height are stored before open() is called, so the new size is already in sizeState
    // when the camera opens; surfaceChanged can fire more than once, and each call runs open()
    // again.
    sizeState.width = width;
    sizeState.height = height;
    SimpleLansatorCamera camera = sizeState.camera;
    camera.mirrored = true;
    camera.open();
  }
  
  @Override
  public void surfaceDestroyed(final SurfaceHolder holder) {
    
    SimpleLansatorCamera camera = sizeState.camera;
    camera.mirrored = false;
    camera.release();
  }
}
