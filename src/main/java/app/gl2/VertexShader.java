/*
 * Shader2 subclass whose shaderType is GL_FRAGMENT_SHADER for both the resource and the source
 * constructor. ShaderProgram.addShader counts it toward hasFragmentShader.
 */
package app.gl2;

import android.opengl.GLES20;

/**
 * A shader of type GL_FRAGMENT_SHADER
 */
public class VertexShader extends Shader2<VertexShader>
{
    public VertexShader( int resource )
    {
        super( resource );
        this.shaderType = GLES20.GL_FRAGMENT_SHADER;
    }

    public VertexShader( String source )
    {
        super( source );
        this.shaderType = GLES20.GL_FRAGMENT_SHADER;
    }
}
