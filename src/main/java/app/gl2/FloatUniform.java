/*
 * Float shader uniform. setValue stores the value and uploads it with glUniform1f, which writes to
 * the program currently in use, so the owning ShaderProgram must be active first.
 */
package app.gl2;

import android.opengl.GLES20;

import app.util2.StringUtil;

import app.util.AppUtils;

public class FloatUniform extends Uniform
{
    public float value;

    public FloatUniform( ShaderProgram program , String name )
    {
       super( program , name );
    }

    /**
     * Sets the float uniform value
     */
    public void setValue( float newValue )
    {
        this.value = newValue;

        // A negative location is logged instead of thrown, and value is still updated.
        if ( this.location < 0 )
        {
            AppUtils.logError( "UniFloat" , StringUtil.newBuilder( "Cannot apply uniform value to " ).append( this.name ).append( " -> symbol not found" ).toString() );
        }
        else
        {
            GLES20.glUniform1f( this.location , this.value );
        }
    }
}
