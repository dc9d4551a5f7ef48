/*
 * Ties a TextureView's surface lifecycle to a camera: the camera opens with mirroring on once the
 * texture is available, size changes and frame updates are ignored, and destruction turns
 * mirroring off and releases the camera.
 */
package app.camera.internal;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.beltevik.sdk.ext.simplefyusecamera.SimpleLansatorCamera;

public class SurfaceTextureCallback implements TextureView.SurfaceTextureListener {
  
  public final SimpleLansatorCamera.TexturePreview textureState;
  
  public SurfaceTextureCallback(final SimpleLansatorCamera.TexturePreview textureState) {
    
    this.textureState = textureState;
  }
  
  @Override
  public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
    
    // Unlike the SurfaceHolder path, width and height are not stored anywhere before open().
    SimpleLansatorCamera camera = textureState.camera;
    camera.mirrored = true;
    camera.open();
  }
  
  @Override
  public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
  }
  
  @Override
  public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
    
    SimpleLansatorCamera camera = textureState.camera;
    camera.mirrored = false;
    camera.release();
    
    // Returning false tells TextureView not to release the SurfaceTexture itself, leaving that to
    // whoever holds it.
    return false;
  }
  
  @Override
  public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
  }
}
