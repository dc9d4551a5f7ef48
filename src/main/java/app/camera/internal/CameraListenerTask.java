/*
 * Defers one overlay-inflation call on a camera: run() passes the camera's own container and the
 * stored listener set to inflateOverlays, so the work can be handed to anything that executes a
 * Runnable.
 */
package app.camera.internal;

import com.beltevik.sdk.ext.simplefyusecamera.SimpleLansatorCamera;

import java.util.Set;

public class CameraListenerTask implements Runnable {
  
  public final SimpleLansatorCamera camera;
  public final Set listeners;
  
  public CameraListenerTask(final SimpleLansatorCamera camera, final Set listeners) {
    
    this.camera = camera;
    this.listeners = listeners;
  }
  
  @Override
  public void run() {
    
    camera.inflateOverlays(camera.container, listeners);
  }
}
