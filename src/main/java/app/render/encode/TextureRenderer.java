package app.render.encode;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture, an external (OES) one or a plain 2D one, over the whole of an encoder's input
 * surface and stamps each frame with its presentation time. transformMatrix is applied to the
 * texture coordinates. The EGL context is made in the constructor; init binds it to the surface on
 * the thread that draws.
 */
public class TextureRenderer {

  /** The EGL display, config and context the renderer draws with. */
  public static class EglCore {
    // EGLExt.EGL_RECORDABLE_ANDROID: the surface can feed a video encoder.
    public static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public final EGLDisplay display;
    public final EGLConfig config;
    public final EGLContext context;

    public EglCore(int glVersion) {
      display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
      int[] version = new int[2];
      EGL14.eglInitialize(display, version, 0, version, 1);
      int[] attribs = {
          EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
          EGL14.EGL_RENDERABLE_TYPE,
          glVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
          EGL_RECORDABLE_ANDROID, 1,
          EGL14.EGL_NONE};
      EGLConfig[] configs = new EGLConfig[1];
      int[] count = new int[1];
      EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0);
      config = configs[0];
      context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
          new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL14.EGL_NONE}, 0);
    }
  }

  public static final String VERTEX_SHADER =
      "uniform mat4 uTexMatrix;\n"
      + "attribute vec4 aPosition;\n"
      + "attribute vec4 aTexCoord;\n"
      + "varying vec2 vTexCoord;\n"
      + "void main() {\n"
      + "  gl_Position = aPosition;\n"
      + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
      + "}\n";

  public static final String FRAGMENT_SHADER_2D =
      "precision mediump float;\n"
      + "varying vec2 vTexCoord;\n"
      + "uniform sampler2D sTexture;\n"
      + "void main() {\n"
      + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
      + "}\n";

  public static final String FRAGMENT_SHADER_OES =
      "#extension GL_OES_EGL_image_external : require\n"
      + "precision mediump float;\n"
      + "varying vec2 vTexCoord;\n"
      + "uniform samplerExternalOES sTexture;\n"
      + "void main() {\n"
      + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
      + "}\n";

  // x, y, u, v of a strip covering the surface
  public static final float[] QUAD = {
      -1f, -1f, 0f, 0f,
      1f, -1f, 1f, 0f,
      -1f, 1f, 0f, 1f,
      1f, 1f, 1f, 1f};

  public final boolean isOES;
  public final int glVersion;
  public float[] transformMatrix = new float[16];
  public EglCore eglCore;
  public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
  public int program;
  public int width;
  public int height;
  public final FloatBuffer vertices;

  public TextureRenderer(boolean isOES, int glVersion) {
    this.isOES = isOES;
    this.glVersion = glVersion;
    Matrix.setIdentityM(transformMatrix, 0);
    vertices = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    vertices.put(QUAD).position(0);
    eglCore = new EglCore(glVersion);
  }

  /**
   * Makes the context current on the calling thread, drawing into surface at the given size. No
   * caller passes a bitmap, so bitmap and scale are not drawn.
   */
  public void init(Surface surface, int width, int height, Bitmap bitmap, float scale) {
    this.width = width;
    this.height = height;
    eglSurface = EGL14.eglCreateWindowSurface(eglCore.display, eglCore.config, surface,
        new int[] {EGL14.EGL_NONE}, 0);
    EGL14.eglMakeCurrent(eglCore.display, eglSurface, eglSurface, eglCore.context);
    program = createProgram(VERTEX_SHADER, isOES ? FRAGMENT_SHADER_OES : FRAGMENT_SHADER_2D);
  }

  /** Draws the texture and hands the frame to the surface; presentationTime is in microseconds. */
  public void drawFrame(int textureId, long presentationTime) {
    GLES20.glViewport(0, 0, width, height);
    GLES20.glUseProgram(program);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(isOES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, textureId);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, transformMatrix, 0);
    int position = GLES20.glGetAttribLocation(program, "aPosition");
    int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
    vertices.position(0);
    GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices);
    GLES20.glEnableVertexAttribArray(position);
    vertices.position(2);
    GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
    GLES20.glEnableVertexAttribArray(texCoord);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    EGLExt.eglPresentationTimeANDROID(eglCore.display, eglSurface, presentationTime * 1000L);
    EGL14.eglSwapBuffers(eglCore.display, eglSurface);
  }

  public void release() {
    if (program != 0) {
      GLES20.glDeleteProgram(program);
      program = 0;
    }
    EGL14.eglMakeCurrent(eglCore.display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
    if (eglSurface != EGL14.EGL_NO_SURFACE) {
      EGL14.eglDestroySurface(eglCore.display, eglSurface);
      eglSurface = EGL14.EGL_NO_SURFACE;
    }
    EGL14.eglDestroyContext(eglCore.display, eglCore.context);
    EGL14.eglTerminate(eglCore.display);
  }

  /** Makes an external (OES) texture with linear filtering and leaves it bound; returns its id. */
  public static int createExternalTexture() {
    int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    return textures[0];
  }

  public static int createProgram(String vertexSource, String fragmentSource) {
    int program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
    GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
    GLES20.glLinkProgram(program);
    return program;
  }

  public static int loadShader(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    return shader;
  }
}
