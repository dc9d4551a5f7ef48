/*
 * Holds one shader's GLSL source and GL state for ShaderProgram. link() creates handle from
 * shaderType, compiles source and sets compiled, and release() deletes the handle and clears both
 * fields. shaderType is not set here, so subclasses must assign it before linking.
 */
package app.gl2;

import android.opengl.GLES20;

import com.beltevik.sdk.common.LansatorSDK;

import app.util2.StringUtil;

import app.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Class encompassing GL Shader object
 */
public class Shader2<T> implements Releasable<T>
{
    public int shaderType;
    public String source;

    public int handle = 0;
    public boolean compiled = false;

    public Shader2( int resource ) throws ShaderException
    {
        this.source = null;

        // Reads the source from a raw resource of the application context. A read failure is
        // logged and rethrown as ShaderException carrying the resource id.
        try ( InputStream shaderSourceStream = LansatorSDK.getContext().getResources().openRawResource( resource ) )
        {
            byte [] buffer = new byte[shaderSourceStream.available()];
            shaderSourceStream.read( buffer );
            this.source = new String( buffer, StandardCharsets.UTF_8 );
        }
        catch ( IOException e )
        {
            AppUtils.logException( "Shader", "Cannot read shader from resource " + resource , e );
            throw new ShaderException( StringUtil.concatInt( "Cannot read shader from resource " , resource ));
        }
    }

    /**
     * No GL work happens here; the source is compiled later by link().
     */
    public Shader2( String source )
    {
        this.source = source;
    }

    @Override
    public void release()
    {
        // Any created shader is deleted; handle and compiled are reset regardless, so the next
        // link creates and compiles a new shader.
        if ( this.handle != 0 )
        {
            GLES20.glDeleteShader( this.handle );
        }

        this.handle = 0;
        this.compiled = false;
    }

    public int getHandle()
    {
        return handle;
    }

    public static class ShaderException extends GlException
    {
        public ShaderException( String message )
        {
            super( message );
        }
    }
}
