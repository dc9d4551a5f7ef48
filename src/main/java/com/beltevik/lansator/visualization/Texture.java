package com.beltevik.lansator.visualization;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.beltevik.lansator.ErrorHandler;

/**
 * This class wraps a Texture object created via OpenGL ES.
 */
public class Texture {

    /**
     * Handle to this GL texture.
     */
    private int handle_ = -1;

    /**
     * Width of this texture in pixels.
     */
    private int width_ = -1;

    /**
     * Height of this texture in pixels.
     */
    private int height_ = -1;

    /**
     * Generates the backing OpenGL texture id and applies the default configuration.
     */
    public void initialize() {
        // Starts at -1 so a failed generation leaves a value that isInitialized rejects.
        int[] id = {-1};
        GLES20.glGenTextures(1, id, 0);
        handle_ = id[0];
        // Texture name 0 is reserved by GL, so valid handles are positive; isInitialized relies on
        // handle_ > 0.
        ErrorHandler.expectGreaterThan(handle_, 0);
        GLErrorHandler.checkOpenGlErrors();

        // Like every GLES20 call here, this needs a GL context current on the calling thread.
        setupDefaults();
    }

    /**
     * Deletes the backing OpenGL texture if present.
     * Use isInitialized to determine if the texture must be re-initialized.
     */
    public void deinitialize() {
        // Repeated calls do nothing once the handle has been reset to -1.
        if(isInitialized()) {
            GLES20.glDeleteTextures(1, new int[] {handle_}, 0);
            handle_ = -1;
            width_ = -1;
            // Width and height report -1 until the next upload.
            height_ = -1;
        }
    }

    /**
     * @return true if the texture has been initialized.
     */
    public boolean isInitialized() {
        return handle_ > 0;
    }

    /**
     * Obtain a handle to this object's underlying GLTexture.
     * Conceptually a Texture does not have data until it is "uploaded".
     * Calling initialize then upload will properly configure your texture.
     * @return A handle to this GL texture.
     */
    public int getHandle() {
        // Also guards setupDefaults, which must run only after handle_ is assigned.
        ErrorHandler.expectTrue(isInitialized());
        return handle_;
    }

    /**
     * Gets the height of the texture in pixels.
     */
    public int getHeight() {
        return height_;
    }

    /**
     * Gets the width of the texture in pixels.
     */
    public int getWidth() {
        return width_;
    }

    /**
     * Uploads the supplied Bitmap to this GL texture.
     * @param bitmap The bitmap to upload. May not be null.
     */
    public void upload(Bitmap bitmap) {
        ErrorHandler.expectTrue(isInitialized());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle_);
        // Size and format come from the bitmap at mip level 0, with no border. A null bitmap fails
        // here, before width_ and height_ change.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Unbind so later texture calls do not change this texture by accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLErrorHandler.checkOpenGlErrors();

        // Dimensions are recorded only after a successful upload call; -1 means nothing has been
        // uploaded yet.
        width_ = bitmap.getWidth();
        height_ = bitmap.getHeight();
    }

    /***
     * Initializes the texture to the default configuration.
     */
    private void setupDefaults() {
        // Setup the texture with the default configuration parameters.
        // Create texturing state for this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getHandle());

        // Indicate how to scale texel area up or down: linear scaling.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Indicate how the texture should be sampled when coordinates fall outside of the valid
        // range (0, 1). We indicate to just use the extremal value instead.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Indicate alignment in memory. Setting to 1 means unaligned which may be less efficient, but uses less memory.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

        // The unpack alignment set above is context state, not texture state, so it stays in
        // effect for every later upload in this context.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLErrorHandler.checkOpenGlErrors();
    }

};
