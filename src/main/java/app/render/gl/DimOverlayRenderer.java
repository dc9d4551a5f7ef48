/*
 * Draws one alpha-blended solid color over whatever is already in the framebuffer. The shader
 * program, vertex buffer and color uniform are built on the first attach call and reused by later
 * calls. Detach releases them and resets the color to transparent, so the next attach rebuilds
 * from scratch. Callers change the shared dimColor array and push it through dimUniform.
 */
package app.render.gl;

import android.opengl.GLES20;

import app.auth2.RenderCallback;
import app.gl2.FloatVectorUniform;
import app.gl2.GlBuffer;
import app.gl2.ShaderProgram;
import app.gl2.VertexShader;
import app.gl2.VertexShader2;

import com.beltevik.sdk.common.rendering.RenderDelegate;

public class DimOverlayRenderer implements RenderCallback {
    public FloatVectorUniform dimUniform;
    public GlBuffer geometry;
    public ShaderProgram shaderProgram;
    public int[] viewSize = {0, 0};
    public boolean initialized = false;
    /**
     * RGBA components in 0..1. All zeros is fully transparent, so drawing changes nothing until
     * the alpha is raised.
     */
    public float[] dimColor = {
            0f, 0f, 0f, 0f
    };

    @Override
    public void onSizeChanged(int width, int height) {
        viewSize[0] = width;
        viewSize[1] = height;
    }

    @Override
    public void onDelegateAttached(RenderDelegate delegate) {
        // GL objects are built once per attach cycle; onDelegateDetached clears initialized so
        // they are rebuilt.
        if (!initialized) {
            final String vsSrc = "" +
                    "#version 100\n" +
                    "precision mediump float;\n" +
                    "precision mediump int;\n" +
                    "attribute vec2 inGeom;\n" +
                    "void main() {\n" +
                    "    gl_Position = vec4(inGeom.xy,0,1);\n" +
                    "}";
            final VertexShader2 vertexShader = new VertexShader2(vsSrc);
            final String fsSrc = "" +
                    "#version 100\n" +
                    "precision mediump float;\n" +
                    "precision mediump int;\n" +
                    "uniform vec4 dimColor;\n" +
                    "void main() {\n" +
                    "    gl_FragColor = dimColor;\n" +
                    "}";
            VertexShader fragmentShader = new VertexShader(fsSrc);
            final ShaderProgram program = new ShaderProgram();
            program.addShader(vertexShader);
            program.addShader(fragmentShader);
            program.link();
            shaderProgram = program;
            geometry = new GlBuffer(shaderProgram, "inGeom");
            dimUniform = new FloatVectorUniform(4, shaderProgram, "dimColor");
            // Seeds the uniform with the current color, so an alpha set before the uniform existed
            // still takes effect.
            dimUniform.setValuesQuietly(dimColor);
            initialized = true;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // Over-blending: result = color*a + dest*(1-a). With black at a = 0.5, each underlying
        // channel is halved.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        shaderProgram.use();
        dimUniform.apply();
        geometry.enableAttribute();
        // The vertex shader passes each xy straight through as clip coordinates, so the fan covers
        // exactly the area the four vertices in geometry span.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        geometry.unbind();
        shaderProgram.unuse();
        // Blending is switched off again so later drawing in the same context is not blended.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void onDelegateDetached(RenderDelegate delegate) {
        if (shaderProgram != null) {
            shaderProgram.release();
        }
        if (geometry != null) {
            geometry.release();
        }
        geometry = null;
        shaderProgram = null;
        for (int i = 0; i < 4; i++) {
            dimColor[i] = 0;
        }
        initialized = false;
    }
}
