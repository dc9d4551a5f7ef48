package app.render.filter2;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.gl2.Texture;

import app.filter.node.FilterChain;
import app.filter.node.FilterGraph;

import app.gl2.EglCore;

import app.util.AppUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * renders a bitmap through a filter chain into an off screen frame buffer and reads it back
 */
public class BitmapFilter {
  /**
   * Off-screen target that the filter chain draws into and glReadPixels reads from. It must be
   * created by setSize before applyFilter runs.
   */
  public FrameBuffer surface = new FrameBuffer();
  public FrameBuffer.Size size = new FrameBuffer.Size();
  /**
   * Holds width * height * 4 RGBA bytes, for example 640x480 gives 1,228,800 bytes. It stays null
   * until setSize has run.
   */
  public ByteBuffer pixels;

  public FilterChain pipeline = new FilterChain();
  /**
   * Made by setSize, once its GL context is current.
   */
  public Texture inputTexture;
  public EglCore glState = new EglCore();
  public float[] matrix = new float[16];

  /**
   * Draws the input bitmap through the graph at the size last given to setSize, not at the
   * bitmap's own size, and returns a new ARGB_8888 bitmap.
   */
  public Bitmap applyFilter(Bitmap input, FilterGraph graph) {
    if(pixels == null)
      throw new IllegalStateException("Please call setSize() first before applyFilter");
    // The previous copyPixelsFromBuffer advanced the position, so it is reset before the next
    // read.
    pixels.rewind();

    pipeline.setGraph(graph);
    int width = size.width;
    int height = size.height;

    AppUtils.assertTrue(surface.isCreated());

    // clear pending errors before binding the frame buffer
    GLES20.glGetError();
    // The following clear, viewport and draw all go to this frame buffer rather than to the EGL
    // surface.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, surface.id);
    int postError = GLES20.glGetError();
    if (postError != 0) {
      AppUtils.logError("FrameBuffer", "Error on FB bind: " + postError);
    }

    // Clear and set the viewport
    GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    GLES20.glViewport(0, 0, width, height);

    // upload the bitmap
    inputTexture.uploadBitmap(input);
    inputTexture.setTransform(matrix);

    // Order matters: the chain is prepared and given the uploaded texture before it draws.
    pipeline.initialize();
    pipeline.inputTextureId = inputTexture.handle;
    pipeline.setInput(inputTexture);
    pipeline.render();

    // The read must happen while the frame buffer is still bound, so it comes before unbind.
    GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);

    surface.unbind();
    // ARGB_8888 keeps R, G, B, A bytes in memory, which matches GL_RGBA / GL_UNSIGNED_BYTE, so the
    // bytes are copied without conversion.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.copyPixelsFromBuffer(pixels);
    return bitmap;
  }

  public void setSize(int width, int height) {
    // A size change drops the GL context, so everything below is rebuilt for the new size.
    if(size.width != width || size.height != height)
      glState.release();
    // Same size with a live context: the buffers, surface and texture are kept as they are.
    if(glState.eglContext != EGL14.EGL_NO_CONTEXT)
      return;
    this.pixels = ByteBuffer.allocateDirect(width * height * 4);
    this.pixels.order(ByteOrder.nativeOrder());

    glState.sharedContext = null;
    glState.width = width;
    glState.height = height;
    glState.setup();
    // The context must be current before any of the GLES calls below.
    glState.makeCurrent();

    size.width = width;
    size.height = height;

    if(surface.isCreated()) {
      surface.release();
      // The old texture belongs to the surface being replaced. It is deleted before a new one is
      // created.
      if(inputTexture != null) {
        inputTexture.release();
        inputTexture = null;
      }
    }
    surface.create(size);
    inputTexture = new Texture();
    pipeline.initialize();
  }

  public BitmapFilter() {
    Matrix.setIdentityM(matrix, 0);
  }
}
