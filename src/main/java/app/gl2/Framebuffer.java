package app.gl2;

import android.opengl.GLES20;

import java.util.HashMap;

/**
 * Generic framebuffer object
 */
public class Framebuffer implements Releasable<Framebuffer>
{
    /** Dimension of drawing size */
    public int[] size;
    /** FBO Handle */
    public int handle;
    /** Listener if attached */
    public ProgramListener texture;

    /** Flag indicating that FBO has been disposed and is not in use anymore */
    public boolean released = false;

    public HashMap<Integer, Texture> attachments;

    /**
     * No GL object is created here; handle stays 0 until assigned elsewhere, and size holds width
     * then height.
     */
    public Framebuffer(int width , int height)
    {
        this.texture = null;
        this.handle = 0;
        this.size = new int[]{
           0, 0
        };
        this.state = new FrameState();

        this.attachments = new HashMap<>();

        this.size[0] = width;
        this.size[1] = height;
    }


    public void unbind()
    {
        // Binding 0 restores the default framebuffer, not whichever one was bound before.
        GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Delete framebuffer object
     */
    @Override
    public void release()
    {
        // GL ignores a delete of handle 0, so releasing a never-created framebuffer only resets
        // state.
        GLES20.glDeleteFramebuffers(1 , new int[]{
           this.handle
        }, 0);
        this.released = true;
        this.handle = 0;

        // Attached textures are dropped from the map without being released.
        this.attachments.clear();
    }

    public class FrameState
    {
        public int attached;
        public int level;
        public boolean dirty;

        public FrameState()
        {
            this.attached = 0;
            this.level = 0;
            this.dirty = false;
        }
    }

    /** Framebuffer state */
    public FrameState state;

}
