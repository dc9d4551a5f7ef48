/*
 * Vertex shader built from source text or a resource id, marking its type as GL_VERTEX_SHADER.
 */
package app.gl2;

import android.opengl.GLES20;

public class VertexShader2 extends Shader2<VertexShader2> {
    public VertexShader2(String sourceCode) {
        super(sourceCode);
        shaderType = GLES20.GL_VERTEX_SHADER;
    }

    public VertexShader2(int resourceId)
    {
        super(resourceId);
        shaderType = GLES20.GL_VERTEX_SHADER;
    }

}
