/*
 * Sets up a four-vertex quad spanning clip space from -1 to 1, with each vertex packed as x, y, u,
 * v, and draws it as a triangle fan. The flip variant swaps the y positions, so the picture comes
 * out upside down compared with the plain one.
 */
package app.gl2;

import android.opengl.GLES20;

/**
 * A full screen Quad fit for texture rendering
 */
public class FullScreenQuad extends GlBuffer
{
    /**
     * Shared by all instances, so changing an element affects every quad set up afterward.
     */
    public static final float[] vertices = new float[]{
        -1.0f , -1.0f, 0.0f,
        0.0f,
        1.0f , -1.0f, 1.0f,
        0.0f,
        1.0f , 1.0f, 1.0f,
        1.0f,
        -1.0f , 1.0f, 0.0f,
        1.0f,
    };

    public FullScreenQuad( ShaderProgram program, String uniformUVSize )
    {
        super( program, uniformUVSize );
        setup( false );
    }

    /**
     * Creates full screen quad, that can be flipped if needed.
     */
    public FullScreenQuad( ShaderProgram program , String uniformUVSize , boolean flip )
    {
        super( program, uniformUVSize);
        setup( flip );
    }

    /**
     * Final because both constructors call it during construction.
     */
    public final void setup( boolean flip )
    {
        if ( !flip )
        {
            this.setData( FullScreenQuad.vertices, 4, false );
        }
        else
        {
            float[] fv = new float[ 16 ];
            // Working on a copy leaves the shared static array untouched.
            for ( int i = 0; i < 16; ++i)
            {
                fv[ i ] = FullScreenQuad.vertices[i];
            }

            // flip the v / y vector
            fv[  1 ] = 1.0f; fv[  5] = 1.0f; fv[  9] = -1.0f; fv[ 13] = -1.0f;
            // After the swap the first vertex is (-1, 1, 0, 0), so texture coordinate (0, 0) sits
            // at the top-left corner.
            this.setData( fv , 4 , false );
        }
    }

    /**
     * Performs drawing render call
     */
    public void draw()
    {

        this.enableAttribute();
        GLES20.glDrawArrays( GLES20.GL_TRIANGLE_FAN, 0, 4 );
        this.unbind();
    }

}
