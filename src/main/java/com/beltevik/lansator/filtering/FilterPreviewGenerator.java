/*
 * Renders a bitmap through a filter chain into an offscreen framebuffer on a dedicated OpenGL
 * thread and returns a Future of either a Bitmap or the raw RGBA pixel buffer. The constructor
 * queues creation of the framebuffer, texture and renderer. Each public method queues a task that
 * selects the filter container for the shared renderer, draws via applyFilterImplByteBuffer and
 * reads the pixels back. The framebuffer, texture and renderer are shared by all tasks and are
 * only touched from inside queued tasks.
 */
package com.beltevik.lansator.filtering;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.visualization.Framebuffer;
import com.beltevik.lansator.visualization.OffscreenOpenGLThread;
import com.beltevik.lansator.visualization.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Generates filter previews.
 */
public class FilterPreviewGenerator
{
  Framebuffer.Options framebuffer_options_ = new Framebuffer.Options ();
  final Framebuffer framebuffer_ = new Framebuffer ();
  final Texture image_texture_ = new Texture ();

  final FilteredTextureRenderer filtered_texture_renderer_ = new FilteredTextureRenderer ();

  /**
   * Used by the tone-curve overload: tone curve at priority 0, then the red/blue swap at 9999, the
   * last position.
   */
  final FilterContainer thumb_filters = new FilterContainer ();

  final ToneCurveFilter tone_curve_filter_ = new ToneCurveFilter ();

  final SwapRedBlueFilter swap_red_blue_filter_ = new SwapRedBlueFilter ();

  ByteBuffer outputByteBuffer = null;

  // All OpenGL work of this generator is queued on this thread.
  private final OffscreenOpenGLThread offscreen_opengl_thread_;

  public FilterPreviewGenerator (final int width, final int height, final OffscreenOpenGLThread offscreen_opengl_thread)
  {
    if (offscreen_opengl_thread == null)
      throw new RuntimeException ("Invalid offscreen_opengl_thread");

    offscreen_opengl_thread_ = offscreen_opengl_thread;

    framebuffer_options_.width = width;
    framebuffer_options_.height = height;
    framebuffer_options_.with_depth_render_buffer = false;


    thumb_filters.putPerPixelFilter (0, tone_curve_filter_);
    thumb_filters.putPerPixelFilter (9999, swap_red_blue_filter_);

    offscreen_opengl_thread_.queueTask (new Runnable ()
    {
      @Override
      public void run ()
      {
        framebuffer_.initialize (framebuffer_options_);
        image_texture_.initialize ();
        filtered_texture_renderer_.initialize ();
      }
    });
  }

  final ByteBuffer applyFilterImplByteBuffer (Bitmap image, ByteBuffer outputByteBuffer)
  {
    final int width = framebuffer_options_.width;
    final int height = framebuffer_options_.height;
    final int data_size = width * height;

    // A null buffer means allocate one: four bytes per pixel in native order, e.g. 200 by 100
    // gives 80000 bytes; a supplied buffer must hold at least that many.
    if (outputByteBuffer == null)
    {
      ByteBuffer imageBuffer = ByteBuffer.allocateDirect (data_size * 4);
      imageBuffer.order (ByteOrder.nativeOrder ());
      outputByteBuffer = imageBuffer;
    }

    // Drawing and read-back target the offscreen framebuffer, whose size rather than the bitmap's
    // sets the viewport and read area.
    framebuffer_.bind ();

    GLES20.glClearColor (0.0f, 0.0f, 0.0f, 1.0f);
    GLES20.glClear (GLES20.GL_COLOR_BUFFER_BIT);
    GLES20.glViewport (0, 0, width, height);

    image_texture_.upload (image);
    // Reinitialized on each render, after the task has assigned the renderer's filter container.
    filtered_texture_renderer_.reinitialize ();
    filtered_texture_renderer_.setTexture (image_texture_.getHandle ());
    filtered_texture_renderer_.render ();
    // Rows come back starting from the bottom of the framebuffer, as glReadPixels reads from the
    // lower-left origin.
    GLES20.glReadPixels (0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, outputByteBuffer);
    framebuffer_.unbind ();

    return outputByteBuffer;
  }

  final Bitmap copyByteBufferIntoBitmap (ByteBuffer outputByteBuffer)
  {
    final int width = framebuffer_options_.width;
    final int height = framebuffer_options_.height;
    final int data_size = width * height;

    int[] pixels = new int[data_size];
    // Each four RGBA bytes become one int in the view's byte order; with little-endian order that
    // int reads as ABGR, not the ARGB that Bitmap expects.
    outputByteBuffer.asIntBuffer ().get (pixels);

    // Starting offset data_size - width with stride -width reads the last row first; for 4 by 3,
    // offset 8 means output row 0 is pixels 8 to 11.
    Bitmap output_bitmap = Bitmap.createBitmap (width, height, Bitmap.Config.ARGB_8888);

    // Copies rows bottom-up to flip the image vertically.
    output_bitmap.setPixels (pixels, data_size - width, -width, 0, 0, width, height);

    return output_bitmap;
  }

  public Future<Bitmap> applyFilter (final Bitmap image, final FilterContainer filters)
  {
    return offscreen_opengl_thread_.queueTask (new Callable<Bitmap> ()
    {
      @Override
      public Bitmap call () throws Exception
      {
        try
        {
          // Puts the swap filter into the caller's container for this render only; anything the
          // caller had at priority 9999 is overwritten and then removed by the finally block.
          filters.putPerPixelFilter (9999, swap_red_blue_filter_);
          filtered_texture_renderer_.filters = filters;

          ByteBuffer outputByteBuffer = applyFilterImplByteBuffer (image, null);

          // Called with the source bitmap's dimensions, not the framebuffer's.
          ImageHelper.mirrorImageByteBuffer (outputByteBuffer, image.getWidth (), image.getHeight ());

          return copyByteBufferIntoBitmap (outputByteBuffer);
        }
        finally
        {
          filters.removePerPixelFilter (9999);
        }
      }
    });
  }

  public Future<Bitmap> applyFilter (final Bitmap image, final ToneCurveTextureData tone_curve_data)
  {
    return offscreen_opengl_thread_.queueTask (new Callable<Bitmap> ()
    {
      @Override
      public Bitmap call () throws Exception
      {
        // Uses the generator's own container, which keeps its swap filter permanently, so no
        // cleanup is needed.
        tone_curve_filter_.setToneCurve (tone_curve_data);
        tone_curve_filter_.setAlpha (1.0f);
        filtered_texture_renderer_.filters = thumb_filters;

        ByteBuffer outputByteBuffer = applyFilterImplByteBuffer (image, null);
        ImageHelper.mirrorImageByteBuffer (outputByteBuffer, image.getWidth (), image.getHeight ());
        return copyByteBufferIntoBitmap (outputByteBuffer);
      }
    });
  }

  public Future<ByteBuffer> applyFilterByteBuffer (final Bitmap image, ByteBuffer outputByteBuffer, final FilterContainer filters)
  {
    // Stored on the instance; the queued task uses the argument captured here, not this field.
    this.outputByteBuffer = outputByteBuffer;
    // Captured so the task renders into the buffer given with this call; null lets the task
    // allocate one.
    final ByteBuffer requested_buffer = outputByteBuffer;

    return offscreen_opengl_thread_.queueTask (new Callable<ByteBuffer> ()
    {
      @Override
      public ByteBuffer call () throws Exception
      {
        try
        {
          filters.putPerPixelFilter (9999, swap_red_blue_filter_);
          filtered_texture_renderer_.filters = filters;

          ByteBuffer outputByteBuffer = applyFilterImplByteBuffer (image, requested_buffer);

          // Returned as read back, with no mirroring or bitmap conversion.
          return outputByteBuffer;
        }
        finally
        {
          filters.removePerPixelFilter (9999);
        }
      }
    });
  }
}
