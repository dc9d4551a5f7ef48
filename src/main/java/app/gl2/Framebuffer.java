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
    public ProgramListener listener;

    /** Flag indicating that FBO has been disposed and is not in use anymore */
    public boolean released = false;

    public HashMap<Integer, Texture> attachments;

    /**
     * No GL object is created here; handle stays 0 until assigned elsewhere, and size holds width
     * then height.
     */
    public Framebuffer(int width , int height)
    {
        this.listener = null;
        this.handle = 0;
        this.size = new int[]{
           0, 0
        };
        this.state = new FrameState();

        this.attachments = new HashMap<>();

        this.size[0] = width;
        this.size[1] = height;
    }


    /**
     * Creates the GL framebuffer on first use, binds it and sets the viewport to its size.
     */
    public void bind()
    {
        if ( this.handle == 0 )
        {
            int[] handles = new int[]{ 0 };
            GLES20.glGenFramebuffers( 1 , handles, 0 );
            this.handle = handles[0];
        }
        GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, this.handle );
        GLES20.glViewport( 0, 0, this.size[0], this.size[1] );
    }

    /**
     * Attaches the texture at the attachment point (GL_COLOR_ATTACHMENT0 ...) and hands it to the
     * listener, so the listener releases it with its other resources.
     */
    public void attach( int attachment, Texture texture )
    {
        this.bind();
        GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER, attachment, texture.target, texture.handle, 0 );
        this.attachments.put( attachment, texture );
        this.state.attached++;
        this.state.dirty = true;
        texture.setListener( this.listener );
        this.unbind();
    }

    public Texture getTexture( int attachment )
    {
        return this.attachments.get( attachment );
    }

    /**
     * Leaves the listener, which no longer releases this framebuffer.
     */
    public void detach()
    {
        if ( this.listener != null )
        {
            this.listener.detach( this );
        }
        this.listener = null;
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

        /**
         * True when the bound framebuffer is complete and can be drawn into.
         */
        public boolean check()
        {
            dirty = false;
            return GLES20.glCheckFramebufferStatus( GLES20.GL_FRAMEBUFFER ) == GLES20.GL_FRAMEBUFFER_COMPLETE;
        }
    }

    /** Framebuffer state */
    public FrameState state;

}
