/*
 * Wraps a GL program built from Shader2 objects. addShader collects shaders and sets the two kind
 * flags, link() compiles each uncompiled shader and then attaches, links and detaches them once,
 * and use()/unuse() switch the current program. Uniform reads program and linked directly, so it
 * can only be built after link() succeeds. All calls need a current GL context on the calling
 * thread.
 */
package app.gl2;

import android.opengl.GLES20;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shader program wrapper
 */
public class ShaderProgram implements Releasable<ShaderProgram>
{
    public List<Shader2> shaders = new ArrayList<>();
    public int program = 0;
    public boolean linked = false;
    public boolean hasFragmentShader = false;
    public boolean hasVertexShader = false;

    public boolean validated = false;
    public boolean active = false;

    // CTR

    public ShaderProgram()
    {

    }

    // Methods

    /**
     * Activates the shader program
     */
    public synchronized void use()
    {
        // Refuses an unlinked program up front. active only mirrors the last use/unuse call made
        // through this object.
        if ( !linked )
        {
            throw new Shader2.ShaderException( "Shader program not linked, cannot activate" );
        }

        GLES20.glUseProgram( program );
        active = true;
    }

    /**
     * Compiles/links shader program
     */
    public ShaderProgram link()
    {
        // dirty ends true only when the list is non-empty and every shader already has compiled
        // set.
        boolean dirty = !shaders.isEmpty();
        for ( Shader2 shader : shaders )
        {
            dirty &= shader.compiled;
        }

        boolean hasBothShaders = hasVertexShader && hasFragmentShader;
        // Linking proceeds when both kind flags are set, or when dirty is false, linked is false
        // and validated is true. Example: a VertexShader plus a VertexShader2 sets both flags, so
        // it proceeds. A lone VertexShader with validated false throws.
        boolean compiled = ( !dirty && !linked && validated ) || hasBothShaders;

        if ( !compiled )
        {
            throw new Shader2.ShaderException( "Cannot compile/link shader program" );
        }

        // compile shaders

        if ( program == 0 )
        {
            // The program object is created once and reused by later calls.
            program = GLES20.glCreateProgram();
            if ( program == 0 )
            {
                throw new Shader2.ShaderException( "Cannot create GL program. Valid GL context ?" );
            }
        }

        for ( Shader2 shader : shaders )
        {
            // Shaders compiled by an earlier call are skipped, so a repeat call compiles only
            // newly added ones.
            if ( shader.compiled )
            {
                continue;
            }

            if ( shader.handle == 0 )
            {
               shader.handle = GLES20.glCreateShader( shader.shaderType );
            }

            if ( shader.handle == 0 )
            {
                throw new Shader2.ShaderException( "Cannot create shader. OpenGL context valid ?" );
            }

            GLES20.glShaderSource( shader.handle , shader.source );
            GLES20.glCompileShader( shader.handle );

            int[] status = new int[]{
                0
            };

            GLES20.glGetShaderiv( shader.handle , GLES20.GL_COMPILE_STATUS, status , 0 );
            // On failure the info log is logged when present and the method throws. compiled stays
            // false, so the next link() recompiles the same handle.
            if ( status[ 0 ] == 0 )
            {
                int[] logLength = new int[]{
                    0
                };
                GLES20.glGetShaderiv( shader.handle , GLES20.GL_INFO_LOG_LENGTH, logLength , 0 );
                if ( logLength[ 0 ] > 0 )
                {
                    String informationLog = GLES20.glGetShaderInfoLog( shader.handle );
                    if ( informationLog != null )
                    {
                        AppUtils.logError( "Shader", "Compile output:\n" + informationLog );
                    }
                }

                throw new Shader2.ShaderException( "Cannot compile shader." );
            }
            else
            {
                shader.compiled = true;
            }
        }

        // link program if not already linked

        if ( !linked )
        {
            // Attaching happens only while linked is false. Shaders added after a successful link
            // are compiled but never attached.
            for ( Shader2 shader : shaders )
            {
                GLES20.glAttachShader( program, shader.getHandle() );
            }

            GLES20.glLinkProgram( program );
            int[] status = new int[]{ 0 };

            GLES20.glGetProgramiv( program, GLES20.GL_LINK_STATUS, status, 0 );
            if ( status[ 0 ] == 0 )
            {
                int[] logLength = new int[]{
                    0
                };

                GLES20.glGetProgramiv( program, GLES20.GL_INFO_LOG_LENGTH, logLength, 0 );
                if ( logLength[ 0 ] > 0 )
                {
                    AppUtils.logError( "GLProgram" , "Link output:\n" + GLES20.glGetProgramInfoLog( program ) );
                }

                throw new Shader2.ShaderException( "Cannot link shader program" );
            }
            else
            {
                // The linked program keeps its executable, so the shaders are detached. After
                // that, glDeleteShader on them frees them at once.
                for ( Shader2 shader : shaders )
                {
                    GLES20.glDetachShader( program,  shader.getHandle() );
                }

                linked = true;
            }
        }

        return this;
    }

    /**
     * The texture unit sets the tunit (0, 1, 2 ,..., so on) the shader will use. The mapping needs to make
     * the texture unit index out of sampler2D
     */
    public synchronized void setTextureUnit( int textureUnit , String samplerName )
    {
        int[] current = new int[]{ 0 };
        GLES20.glGetIntegerv( GLES20.GL_CURRENT_PROGRAM, current, 0 );
        // Records whether this program is already current, so the uniform write below only
        // switches programs when needed.
        boolean alreadyUsed = program != 0 && current[ 0 ] == program;

        if ( !linked )
        {
            throw new Shader2.ShaderException( "Cannot set texture unit in unlinked shader program" );
        }

        if ( !linked )
        {
            throw new Shader2.ShaderException( "Program is not linked, cannot lookup uniforms until then" );
        }

        // A sampler missing from the program, or one dropped as inactive by the GLSL compiler,
        // gives -1 and throws.
        int location = GLES20.glGetUniformLocation( program,  samplerName );
        if ( location < 0 )
        {
            throw new Shader2.ShaderException( "Cannot resolve texture location " + samplerName );
        }
        else
        {
            // glUniform1i writes to the current program, so a program that isn't current is made
            // current for the write. unuse() then leaves program 0 current, not whichever program
            // was current before.
            if ( !alreadyUsed )
            {
                use();
            }

            GLES20.glUniform1i( location, textureUnit );

            if ( !alreadyUsed )
            {
                unuse();
            }
        }
    }

    /**
     * Adds a shader to the program
     *
     * @return this program
     */
    public ShaderProgram addShader( Shader2 shader )
    {
        this.shaders.add( shader );

        // hasFragmentShader and hasVertexShader feed the link precondition.
        if ( shader instanceof VertexShader )
        {
            // A VertexShader counts as the fragment kind because its constructors set
            // GL_FRAGMENT_SHADER.
            this.hasFragmentShader = true;
        }

        if ( shader instanceof VertexShader2 )
        {
            this.hasVertexShader = true;
        }

        return this;
    }

    /**
     * Unbinds current active program
     */
    public synchronized void unuse()
    {
        GLES20.glUseProgram( 0 );
        active = false;
    }

    @Override
    public void release()
    {
        // Only the program object is deleted, and the shaders must be released separately.
        // Resetting linked makes the next link() attach and link again.
        if ( program != 0 )
        {
            GLES20.glDeleteProgram( program );
            program = 0;
            linked = false;
        }
    }
}
