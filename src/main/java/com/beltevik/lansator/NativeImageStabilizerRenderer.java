/*
 * Warps a frame by a 3x3 projective matrix with OpenGL ES 2.0 and reads the result back into
 * another frame's buffer. Construction compiles the shaders, builds a unit quad and creates source
 * and target texture pairs, so it, like each later call, must run on a thread with a current GL
 * context. stabilize uploads the source frame's planes as textures, stores the matrix, draws the
 * quad through it and copies the current framebuffer into the target's bytes as RGBA. Only the
 * luma texture is sampled, so the output is grayscale.
 */
package com.beltevik.lansator;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.beltevik.lansator.visualization.GLErrorHandler;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class NativeImageStabilizerRenderer {

	private static final String TAG = "NativeImageStabilizerRenderer";
	/* layout descriptor for quad positions */
	private FloatBuffer quad_vbo_;
	/* GL program and registration variables */
	private int program = -1;
	/**
	 * -1 marks a location or texture name that has not been set.
	 */
	private int stabilizer_uniform = -1;
	private int quad_vertex_attribute_ = -1;
	private int image_plane0_texture_uniform_ = -1;
	private int image_plane1_texture_uniform_ = -1;
	private int source_plane0_texture_ = -1;
	private int source_plane1_texture_ = -1;
	private int target_plane0_texture_ = -1;
	private int target_plane1_texture_ = -1;
	/* current stabilizer */
	float [] stabilizer = {1.0f, 0.0f, 0.0f,
		0.0f, 1.0f, 0.0f,
		0.0f, 0.0f, 1.0f};

	/**
	 * Initializes shaders, quad geometry and textures.
	 */
	NativeImageStabilizerRenderer() {
		initialize();
	}

	/**
	 * Linear filtering without mipmaps and clamp-to-edge wrapping let textures of any size, such
	 * as a 1920-wide stride, be sampled under OpenGL ES 2.0, which allows non-power-of-two
	 * textures only with these settings.
	 */
	private int createTexture2D() {
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
		// Unpack alignment is global GL state rather than part of this texture; 1 lets rows of any
		// byte width, such as a 1918-byte luma row, upload without row padding.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		return ids[0];

	}

	private void initializeQuadVertices() {
		// quad corners, position xy per vertex
		float[] quad_vertices = {0.0f, 0.0f, 1.0f, 0.0f,
				1.0f, 1.0f, 0.0f, 1.0f };

		// GL reads the vertices from client memory at draw time, so the buffer is direct and in
		// native byte order; the corners (0,0), (1,0), (1,1), (0,1) go round the square in order,
		// as a triangle fan needs.
		final ByteBuffer bb =
				ByteBuffer.allocateDirect(quad_vertices.length * 4);
		bb.order(ByteOrder.nativeOrder());
		quad_vbo_ = bb.asFloatBuffer();
		quad_vbo_.put(quad_vertices);
		((Buffer) quad_vbo_).position(0);

		GLErrorHandler.checkOpenGlErrors();
	}

	
	private void initializeShaders() {
		int vs = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		int fs = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

		String vs_source =
				"#version 100\n" +
						"uniform mat3 stabilizer;" +
						"attribute vec2 quad_vertex;" +
						"varying vec2 texture_coordinate;" +
						"void main (){" +
						"    vec3 p = stabilizer * vec3 (quad_vertex, 1.0);" +
						"    gl_Position = vec4 (p.xy, 0.0, p.z);" +
						"    texture_coordinate = quad_vertex;" +
						"}";

		// Sampler uniforms are not assigned here and default to unit 0, where draw binds the
		// source luma texture; a GL_LUMINANCE texel reads with the same value in r, g and b, so
		// the output is gray.
		String fs_source_planar =
				"#version 100\n" +
						"uniform sampler2D image_plane0_texture;" +
						"uniform sampler2D image_plane1_texture;" +
						"varying vec2 texture_coordinate;" +
						"void main () {" +
						"    gl_FragColor = vec4(texture2D(image_plane0_texture, texture_coordinate).rgb, 1.0);" +
						"}";

		// The vertex shader multiplies (x, y, 1) by the matrix and puts the third component into
		// w, so the perspective divide makes the matrix a homography; the untransformed corner is
		// the texture coordinate, so the whole texture is stretched over the warped quad.
		GLES20.glShaderSource(vs, vs_source);
		GLES20.glShaderSource(fs, fs_source_planar);

		GLES20.glCompileShader(vs);
		String vsLog = GLES20.glGetShaderInfoLog(vs);

		GLES20.glCompileShader(fs);
		String fsLog = GLES20.glGetShaderInfoLog(fs);

		// Compile problems are only logged, both logs are printed when either is non-empty, and
		// setup continues regardless.
		if ((vsLog.length() + fsLog.length()) > 0) {
			DLog.e(TAG, "errors in vertex shader: " + vsLog);
			DLog.e(TAG, "errors in fragment shader: " + fsLog);
		}

		program = GLES20.glCreateProgram();

		GLES20.glAttachShader(program, vs);
		GLES20.glAttachShader(program, fs);
		GLES20.glLinkProgram(program);

		GLErrorHandler.checkLinkStatus(program);

		// Shaders can be detached and deleted once linked; the program keeps its linked code.
		GLES20.glDetachShader(program, fs);
		GLES20.glDetachShader(program, vs);

		GLErrorHandler.checkOpenGlErrors();

		GLES20.glDeleteShader(vs);
		GLES20.glDeleteShader(fs);

		// Location lookups work without the program in use; glUseProgram(0) leaves no program
		// bound after setup.
		stabilizer_uniform = GLES20.glGetUniformLocation(program, "stabilizer");
		quad_vertex_attribute_ = GLES20.glGetAttribLocation(program, "quad_vertex");
		GLES20.glUseProgram (0);

		GLErrorHandler.checkOpenGlErrors();
	}

	
	private void initializeSourceTexture() {
		// Create and initialize the source textures
		source_plane0_texture_ = createTexture2D();
		source_plane1_texture_ = createTexture2D();
		
		GLErrorHandler.checkOpenGlErrors();
	}

	
	private void initializeTargetTexture() {

		// Create and initialize the target textures
		target_plane0_texture_ = createTexture2D();
		target_plane1_texture_ = createTexture2D();
		GLErrorHandler.checkOpenGlErrors();
	}

	/**
	 * The luma plane becomes a yHorizontalStride by yVerticalSpan luminance texture read from
	 * buffer position 0, so stride padding columns are part of the texture and are drawn too.
	 */
	private void setNativeImage(NativeImage nativeImage, int plane0texture, int plane1texture) {

		NativeImageDescriptor descriptor = nativeImage.nativeImageDescriptor();
		// With no UV plane only the luma plane is uploaded, and the plane 1 texture keeps its previous contents.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, plane0texture);
		((Buffer) nativeImage.getBytes()).rewind();
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, descriptor.yHorizontalStride, descriptor.yVerticalSpan, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, nativeImage.getBytes());
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		if(descriptor.uvBufferSize != 0){

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, plane1texture);
			// put copies everything from uvBufferOffset to the frame buffer's limit, so that
			// remainder must fit in uvBufferSize or BufferOverflowException is thrown; it also
			// leaves the frame buffer's position at its limit.
			ByteBuffer planeUVImage = ByteBuffer.allocate(descriptor.uvBufferSize);

            ((Buffer) nativeImage.getBytes()).position(descriptor.uvBufferOffset);
            planeUVImage.put(nativeImage.getBytes());
            ((Buffer) planeUVImage).rewind();

			// Interleaved chroma becomes two-byte texels half the stride wide: 1920x1080
			// semi-planar gives 960x540 texels, exactly the 1,036,800 chroma bytes.
			if (descriptor.layout == NativeImageDescriptor.layoutSemiplanar || descriptor.layout == NativeImageDescriptor.layoutSemiplanarTiled) {
				// interleaved UV plane: two bytes per texel
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, descriptor.uvHorizontalStride/2, descriptor.uvVerticalSpan, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, planeUVImage);
			} else {
				// Planar chroma becomes one luminance texture with the two quarter planes stacked;
				// 640x480 gives a texture 320 wide and 480 high.
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, descriptor.uvHorizontalStride, descriptor.uvVerticalSpan, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planeUVImage);
			}

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}


	}


	/**
	 * glUniform applies to the program in use, so this must run after glUseProgram; with transpose
	 * false the array is column-major, so stabilizer[6] and stabilizer[7] add the x and y
	 * translation.
	 */
	private void setupUniforms() {
		/* update the stabilizer */
		GLES20.glUniformMatrix3fv (stabilizer_uniform,
				1,
				false,
				stabilizer, 0);
		GLErrorHandler.checkOpenGlErrors();
	}

	
	protected void draw() {
		/* bind program */
		GLES20.glUseProgram (program);
		GLErrorHandler.checkOpenGlErrors();

		/* update uniforms and bind textures */
		setupUniforms();
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, source_plane0_texture_);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, source_plane1_texture_);

		/* draw a stabilized quad */
		GLES20.glEnableVertexAttribArray (quad_vertex_attribute_);
		GLES20.glVertexAttribPointer (quad_vertex_attribute_, 2, GLES20.GL_FLOAT, false, 0, quad_vbo_);
		GLES20.glDrawArrays (GLES20.GL_TRIANGLE_FAN, 0, 4);
		GLES20.glDisableVertexAttribArray (quad_vertex_attribute_);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		GLES20.glUseProgram (0);

		// Blocks until all issued GL commands have completed.
		GLES20.glFinish();
		
		GLErrorHandler.checkOpenGlErrors();
	}

	protected void initialize() {

		initializeShaders();

		initializeQuadVertices();

		initializeSourceTexture();

		initializeTargetTexture();

	}

	/**
	 * Builds an orthographic projection for the surface size; the result is not used.
	 * @param width of the surface
	 * @param height of the surface
	 */
	public void onSurfaceChanged(int width, int height) {
		float [] projection = new float [16];
		Matrix.orthoM(projection, 0, 0f, width, height, 0f, -1, 1);


	}

	/**
	 * Copies the given values into the current stabilizer.
	 * @param s
	 */
	public void setStabilizer (float[] s) {
		// Copies nine values instead of keeping the caller's array, so the caller may reuse it; s
		// needs at least nine elements or ArrayIndexOutOfBoundsException is thrown.
		for(int i=0; i<stabilizer.length; i++)
			stabilizer[i] = s[i];

	}

	/**
	 * The stabilizer parameter hides the field; setStabilizer copies it into the field before
	 * drawing.
	 */
	public void stabilize(NativeImage sourceNativeImage, float stabilizer[], NativeImage targetNativeImage) {
		this.setNativeImage(sourceNativeImage, source_plane0_texture_, source_plane1_texture_);
		this.setStabilizer(stabilizer);

		this.draw();

		// Reads width*height RGBA pixels, 4 bytes each, from the lower-left corner of the current
		// framebuffer into the target's buffer at its position, so 640x480 needs 1,228,800 bytes.
		// Width and height are the source's raw format values, not the descriptor's swapped ones.
		GLES20.glReadPixels(0, 0, sourceNativeImage.getWidth(), sourceNativeImage.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, targetNativeImage.getBytes());

	}
}
