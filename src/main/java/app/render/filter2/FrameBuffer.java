/*
 * create allocates an empty texture of the given size and attaches it as colour attachment 0 of a
 * new framebuffer. It leaves both unbound when done. release deletes both objects and zeroes the
 * ids, so isCreated turns false again. Every call needs a GL context current on the calling
 * thread.
 */
package app.render.filter2;

import android.opengl.GLES20;

/**
 * An off-screen GL framebuffer with one RGBA colour texture of the given size.
 */
public class FrameBuffer {
    public static class Size {
        public int width;
        public int height;
    }

    /** 0 until create */
    public int id;
    public int textureId;

    public boolean isCreated() {
        return id != 0;
    }

    public void create(Size size) {
        int[] handles = new int[1];
        GLES20.glGenTextures(1, handles, 0);
        textureId = handles[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // With null data GL reserves the storage without uploading pixels, so the contents stay
        // undefined until something is drawn into them.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, size.width, size.height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Leaves no 2D texture bound once create returns.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glGenFramebuffers(1, handles, 0);
        id = handles[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, textureId, 0);
        // Binds the default framebuffer again, so creating one does not redirect the caller's
        // later drawing.
        unbind();
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void release() {
        // GL skips name 0 on delete, so calling release before create does nothing harmful.
        GLES20.glDeleteFramebuffers(1, new int[] {id}, 0);
        GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
        id = 0;
        textureId = 0;
    }
}
