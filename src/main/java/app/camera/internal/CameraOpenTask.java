/*
 * Defers opening a camera: run() looks up the opener in the camera's settings only when it runs,
 * then calls it with the camera's context and the camera itself.
 */
package app.camera.internal;

import com.beltevik.sdk.ext.simplefyusecamera.SimpleLansatorCamera;

public class CameraOpenTask implements Runnable {
  
  public final SimpleLansatorCamera camera;
  
  public CameraOpenTask(final SimpleLansatorCamera camera) {
    
    this.camera = camera;
  }
  
  @Override
  public void run() {
    
    camera.settings.cameraOpener.open(camera.context, camera);
  }
}
