package com.beltevik.lansator.filtering;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.beltevik.lansator.ErrorHandler;
import com.beltevik.lansator.TweeningRenderer;
import com.beltevik.lansator.visualization.Framebuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Controls rendering of the lansator texture into an off-screen framebuffer and then onto the surface.
 */
public class FilterRenderer implements GLSurfaceView.Renderer {

  /**
   * This may be called from onSurfaceCreated on the GL thread, or from setObserver.
   */
  public interface Observer {
    void onFilterRendererInitialized();
  }

  public TweeningRenderer tweening_renderer = new TweeningRenderer();
  public FilteredTextureRenderer filtered_texture_renderer_ = new FilteredTextureRenderer();

  // The 'alreadyCreated' flag makes sure that the 'onFilterRendererInitialized' notification of the
  // observer is called when the observer is set, in addition to when the GL surface is created.
  private final Object lock = new Object();
  private Observer observer_ = null;
  private boolean alreadyCreated = false;
  private Framebuffer.Options framebuffer_options_ = new Framebuffer.Options();
  private Framebuffer framebuffer_ = new Framebuffer();
  private int viewport_width_ = 1;
  private int viewport_height_ = 1;

  /**
   * If 'framebuffer_options_'.height/width does not equal width/height then we have to completely
   * uninitialize and reinitialize the framebuffer, providing updated options, before we can render
   * to it. This is needed if the surface's width/height change since the framebuffer is
   * initialized to match the surface dimensions, or if the framebuffer is not initialized (e.g.
   * after the GL context was recreated), otherwise this function does nothing.
   */
  private void reinitializeFramebufferIfNeeded() {
    if (!framebuffer_.isInitialized()
        || framebuffer_options_.width != viewport_width_
        || framebuffer_options_.height != viewport_height_) {
      if (framebuffer_.isInitialized()) {
        // The old-sized framebuffer is released before one with the new size is created.
        framebuffer_.deinitialize();
      }
      framebuffer_options_.width = viewport_width_;
      framebuffer_options_.height = viewport_height_;
      // No depth buffer is attached to the framebuffer.
      framebuffer_options_.with_depth_render_buffer = false;

      framebuffer_.initialize(framebuffer_options_);
    }
    ErrorHandler.expectTrue(framebuffer_.isInitialized());
  }

  private void renderFramebufferToScreen() {
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    // Setup the viewport to use the entire surface.
    GLES20.glViewport(0, 0, viewport_width_, viewport_height_);
    // This is set every frame, so the texture of the framebuffer as currently initialized is used.
    filtered_texture_renderer_.setTexture(framebuffer_.renderedTexture());
    // Apply the filters and render to screen.
    filtered_texture_renderer_.render();
  }

  private void renderToFramebuffer() {
    // Move rendering from screen to texture.
    framebuffer_.bind();

    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

    // Setup the viewport to use the entire framebuffer.
    GLES20.glViewport(0, 0, framebuffer_options_.width, framebuffer_options_.height);
    tweening_renderer.render();

    // Move rendering back to the screen.
    framebuffer_.unbind();
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    // The framebuffer must match the current surface size before the tweening renderer draws into
    // it. Its texture is then filtered onto the screen.
    reinitializeFramebufferIfNeeded();
    renderToFramebuffer();
    renderFramebufferToScreen();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    GLES20.glViewport(0, 0, width, height);
    // Let's also tell the tweening renderer about it.
    tweening_renderer.onSurfaceChanged(width, height);
    // Only the size is stored here. The framebuffer is resized lazily on the next onDrawFrame, on
    // the GL thread.
    viewport_width_ = width;
    viewport_height_ = height;
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

    // Handles of a previous context are not valid in a new one, so a fresh framebuffer is used.
    framebuffer_ = new Framebuffer();

    tweening_renderer.initialize();

    filtered_texture_renderer_.initialize();

    synchronized (lock) {
      // This is set only after both renderers are initialized, so setObserver notifies only once
      // they are ready.
      alreadyCreated = true;
      if (observer_ != null) observer_.onFilterRendererInitialized();
    }
  }

  /** @param new_observer Also notifies the 'onFilterRendererInitialized' function. */
  public void setObserver(Observer new_observer) {
    synchronized (lock) {
      observer_ = new_observer;
    }
    if (new_observer != null) {
      synchronized (lock) {
        // A late observer is notified at once, on the caller's thread, so it doesn't miss the
        // creation event.
        if (alreadyCreated) {
          new_observer.onFilterRendererInitialized();
        }
      }
    }
  }
}
