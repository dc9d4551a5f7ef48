/*
 * 4x4 uniform set in two steps. setMatrix copies 16 floats into values without any GL call, and
 * apply() uploads them with glUniformMatrix4fv to the current program. values starts as identity
 * and is read column-major because transpose is false.
 */
package app.gl2;

import android.opengl.GLES20;

import app.util2.StringUtil;

import app.util.AppUtils;

public class Matrix4Uniform extends Uniform
{
    public float[] values;
    public boolean transpose;

    public Matrix4Uniform( ShaderProgram program , String name )
    {
        super( program , name );
        this.values = new float[]{
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
        };
        this.transpose = false;
    }

    public void apply()
    {
        if ( location < 0 )
        {
            AppUtils.logError( "Uni4x4Mtx" , StringUtil.newBuilder( "Cannot apply uniform value to " ).append( this.name ).append( " -> symbol not found" ).toString() );
        }
        else
        {
            GLES20.glUniformMatrix4fv( this.location , 1 , this.transpose, this.values, 0 );
        }
    }

    /**
     * Sets values from statically allocated matrix
     */
    public void setMatrix(float[] values)
    {
        // Any length other than 16 throws before copying, so values is never partly overwritten. A
        // null array throws NullPointerException here.
        if ( values.length != 16 )
        {
            throw new Shader2.ShaderException( "Illegal matrix size supplied" );
        }

        for ( int i = 0; i < values.length; ++i )
        {
            this.values[ i ] = values[ i ];
        }
    }
}
