/*
 * Draws a bitmap through a filter container into whatever framebuffer is bound in the caller's
 * current OpenGL context, so it must run on a thread that owns that context.
 */
package com.beltevik.lansator.filtering;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.beltevik.lansator.visualization.Texture;

/**
 * Generates filter previews in the current OpenGL context.
 */
public class FilterPreviewGenerator2
{
  private final FilteredTextureRenderer filtered_texture_renderer_ = new FilteredTextureRenderer ();
  private final Texture image_texture_ = new Texture ();

  public void renderImageWithFilters (Bitmap image, FilterContainer filters)
  {
    GLES20.glClearColor (0.0f, 0.0f, 0.0f, 1.0f);
    GLES20.glClear (GLES20.GL_COLOR_BUFFER_BIT);
    GLES20.glViewport (0, 0, image.getWidth (), image.getHeight ());

    // The texture is created lazily on the first call and reused afterwards.
    if (!image_texture_.isInitialized ())
      image_texture_.initialize ();

    image_texture_.upload (image);
    filtered_texture_renderer_.filters = filters;
    // Reinitialized after the container is assigned.
    filtered_texture_renderer_.reinitialize ();
    filtered_texture_renderer_.setTexture (image_texture_.getHandle ());
    filtered_texture_renderer_.render ();
  }
}
