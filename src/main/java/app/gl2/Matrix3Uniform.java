/*
 * 3x3 uniform fed from an android.graphics.Matrix. setMatrix converts it to column-major values
 * and uploads them at once with glUniformMatrix3fv, which targets the current program. values
 * starts as identity.
 */
package app.gl2;

import android.graphics.Matrix;
import android.opengl.GLES20;

import app.util2.StringUtil;

import app.util.AppUtils;

public class Matrix3Uniform extends Uniform
{
    public float[] values;
    public boolean transpose;

    public Matrix3Uniform( ShaderProgram program , String name )
    {
        super( program , name );
        this.values = new float[]{
            1.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 1.0f
        };
        this.transpose = false;
    }

    public void setMatrix( Matrix matrix )
    {
        float[] v = new float[ 9 ];
        matrix.getValues( v );

        for ( int i = 0; i < 3; ++i )
        {
            for ( int j = 0; j < 3; ++j )
            {
                // Matrix.getValues is row-major, while GL reads column-major when transpose is
                // false, so row i, column j lands at i + j * 3. Example: v[2] (row 0, column 2)
                // lands in values[6].
                this.values[ i + j * 3 ] = v[ j + i * 3 ];
            }
        }

        if ( this.location < 0 )
        {
            AppUtils.logError( "Uni3x3Mtx" , StringUtil.newBuilder( "Cannot apply uniform value to " ).append( this.name ).append( " -> symbol not found" ).toString() );
        }
        else
        {
            GLES20.glUniformMatrix3fv( this.location , 1 , this.transpose , this.values , 0);
        }
    }
}
