/*
 * Owns a GL texture handle. The no-arg constructor only generates a handle, the (width, height)
 * constructor also allocates empty RGBA storage, and the (handle, width, height) constructor wraps
 * an existing handle and records size. upload() and uploadBitmap() each bind to unit 0, apply the
 * filter and wrap fields, replace level 0 and unbind, so set those fields before uploading.
 * setListener and detach tie the texture to a ProgramListener.
 */
package app.gl2;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import com.beltevik.lansator.CGSize;
import app.util.AppUtils;

import java.nio.ByteBuffer;

public class Texture implements Releasable
{
    public int target;
    public int handle;
    public ProgramListener listener;

    /**
     * These take effect only when applyParameters runs, which the (width, height) constructor
     * never calls.
     */
    public int minFilter;
    public int magFilter;

    public int wrapMode;

    /** Width over height of the picture in the texture */
    public float aspectRatio;
    /**
     * Set only by the wrapping constructor; the others leave it null.
     */
    public CGSize size;
    /** Transform of the picture, kept with the texture for whoever draws it */
    public float[] transform;

    public Texture()
    {
        this.listener = null;
        int[] textures = new int[]{
            0
        };

        // Generate a texture object

        this.minFilter = GLES20.GL_LINEAR;
        this.magFilter = GLES20.GL_LINEAR;
        this.wrapMode = GLES20.GL_CLAMP_TO_EDGE;

        this.target = GLES20.GL_TEXTURE_2D;
        GLES20.glGenTextures( 1 , textures, 0 );
        this.handle = textures[0];
        if ( this.handle == 0 )
        {
            throw new GlException( "Cannot create texture, valid GL context ?" );
        }
    }

    /**
     * Leaves unit GL_TEXTURE0 + textureUnit active for later texture calls. A zero handle is still
     * bound, which unbinds the target, and is only logged.
     */
    public void bind( int textureUnit )
    {
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + textureUnit );
        GLES20.glBindTexture( this.target , this.handle );

        if ( this.handle == 0 )
        {
            AppUtils.logError( "Texture" , "Cannot bind texture, no GL handle assigned" );
        }
    }

    @Override
    public void release()
    {
        int hnd = handle;

        // The zero check plus zeroing the handle make a second release do nothing. The listener is
        // left as it is.
        if ( hnd != 0 )
        {
            GLES20.glDeleteTextures( 1 , new int[]{
               hnd
            }, 0);
        }

        this.handle = 0;
    }

    public Texture( int width , int height )
    {
        this.listener = null;

        this.minFilter = GLES20.GL_LINEAR;
        this.magFilter = GLES20.GL_LINEAR;
        this.wrapMode = GLES20.GL_CLAMP_TO_EDGE;

        // Generate a texture object
        int[] textures = new int[]{
           0
        };

        this.target = GLES20.GL_TEXTURE_2D;
        GLES20.glGenTextures( 1 , textures, 0 );
        this.handle = textures[0];
        if ( this.handle == 0 )
        {
            throw new GlException( "Cannot create texture, valid GL context ?" );
        }


        // Bind the texture object
        this.bind( 0 );

        // Null data allocates width x height RGBA storage with undefined contents, as needed for a
        // render target such as a Framebuffer attachment.
        GLES20.glTexImage2D( this.target , 0 , GLES20.GL_RGBA, width, height, 0 , GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null );

        // release
        GLES20.glBindTexture( this.target , 0 );
    }

    /**
     * Binds a listener
     *
     * @return texture (self)
     */
    public Object setListener( ProgramListener listener )
    {
        // The listener is told before it is stored. The method returns this typed as Object.
        if ( listener != null )
        {
            listener.attach( this );
        }

        this.listener = listener;
        return this;
    }

    public void upload( ByteBuffer data, int width, int height, int internalformat, int format, int type )
    {
        this.bind( 0 );
        // Rewinding makes the whole buffer read even if earlier code moved its position.
        data.rewind();

        this.applyParameters();

        int align = 0;
        int pixelSize = 1;

        // bytes per pixel of the internal format
        switch ( internalformat )
        {
            case GLES20.GL_RGBA:
            case GLES30.GL_RGBA8:
            case GLES30.GL_RG16F:
            case GLES30.GL_RGB32F:
            case GLES30.GL_RGBA8I:
                pixelSize = 4;
                break;
            case GLES20.GL_LUMINANCE_ALPHA:
            case GLES30.GL_RG8:
            case GLES30.GL_RGB16F:
                pixelSize = 2;
                break;
            case GLES30.GL_RGBA32F:
            case GLES30.GL_RGBA16F:
                pixelSize = 8;
                break;
            // Formats not listed in the switch count as 1.
            default:
                pixelSize = 1;
                break;
        }

        // The alignment is the largest of 8, 4, 2 and 1 that divides the row size. Example: width
        // 3 with GL_RGBA gives 12, 12 & 7 is 4 and 12 & 3 is 0, so align is 4. Width 5 with
        // GL_LUMINANCE_ALPHA gives 10, so align is 2.
        int size = width * pixelSize;

        if ( ( size & 7 ) == 0 )
        {
            align = 8;
        }
        else if ( ( size & 3 ) == 0 )
        {
            align = 4;
        }
        else if ( ( size & 1 ) == 0 )
        {
            align = 2;
        }
        else
        {
            align = 1;
        }

        // Matching the row size keeps GL from expecting padding at row ends. The setting stays in
        // effect for later uploads.
        GLES20.glPixelStorei( GLES20.GL_UNPACK_ALIGNMENT, align );

        GLES20.glTexImage2D( this.target , 0 , internalformat , width , height , 0 , format, type, data );
        GLES20.glBindTexture( this.target , 0  );
    }

    /**
     * Acts on whatever texture is bound to target on the active unit, so call it only after
     * bind().
     */
    public void applyParameters()
    {
        GLES20.glTexParameteri( this.target , GLES20.GL_TEXTURE_MIN_FILTER, this.minFilter );
        GLES20.glTexParameteri( this.target , GLES20.GL_TEXTURE_MAG_FILTER, this.magFilter );

        GLES20.glTexParameteri( this.target , GLES20.GL_TEXTURE_WRAP_S, this.wrapMode );
        GLES20.glTexParameteri( this.target , GLES20.GL_TEXTURE_WRAP_T, this.wrapMode );
    }

    /**
     * Wraps a texture that already exists (no GL call); release deletes it.
     */
    public Texture( int handle, int width, int height )
    {
        this.listener = null;
        this.minFilter = GLES20.GL_LINEAR;
        this.magFilter = GLES20.GL_LINEAR;
        this.wrapMode = GLES20.GL_CLAMP_TO_EDGE;
        this.target = GLES20.GL_TEXTURE_2D;
        // Unlike the generating constructors, this one does not check handle against 0.
        this.handle = handle;
        this.size = new CGSize( width, height );
    }

    public void setTransform( float[] transform )
    {
        // Stores the array reference, so later changes the caller makes to it show through.
        this.transform = transform;
    }

    /**
     * Leaves the listener set by setListener.
     */
    public void detach()
    {
        if ( listener != null )
        {
            listener.detach( this );
        }
        listener = null;
    }

    /**
     * Replaces the texture's storage with the bitmap, at the bitmap's size.
     */
    public void uploadBitmap( Bitmap bitmap )
    {
        this.bind( 0 );
        this.applyParameters();
        // GLUtils chooses the internal format and type from the bitmap.
        GLUtils.texImage2D( this.target, 0, bitmap, 0 );
        GLES20.glBindTexture( this.target , 0 );
    }
}
