/*
 * Unchecked exception for GL failures, and ShaderException extends it.
 */
package app.gl2;

/**
 * General OpenGL exception
 */
public class GlException extends RuntimeException
{
    public GlException( String message )
    {
        super( message );
    }
}
