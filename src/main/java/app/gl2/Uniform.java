/*
 * Base for uniform wrappers. The constructor resolves name to a location in a linked ShaderProgram
 * and keeps that program's int handle, not the ShaderProgram object. It throws ShaderException
 * when the program is unlinked or the name resolves to -1, so a newly built subclass always has a
 * nonnegative location.
 */
package app.gl2;

import android.opengl.GLES20;

import app.util2.StringUtil;

public abstract class Uniform
{
    public String name;
    public int location;
    public int program;

    public Uniform( ShaderProgram program , String name ) throws Shader2.ShaderException
    {
        this.location = -1;
        this.program = 0;
        this.name = name;

        this.program = program.program;

        if ( !program.linked )
        {
            throw new Shader2.ShaderException( "Program is not linked, cannot lookup uniforms until then" );
        }

        this.location = GLES20.glGetUniformLocation( this.program , name );
        if ( this.location < 0 )
        {
            throw new Shader2.ShaderException( StringUtil.newBuilderConcat3( "Cannot find location " , name , " in program " ).append( program.program ).toString() );
        }
    }
}
