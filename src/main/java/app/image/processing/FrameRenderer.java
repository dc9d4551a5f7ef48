/*
 * The renderer owns its own EGL display, context and pbuffer, and shares GL objects with no other
 * context. The constructor makes that context current before TextureRender compiles its program
 * and creates the external texture, because those GL calls act on the current context. The
 * SurfaceTexture and Surface are then built on that texture. onFrameAvailable and awaitFrame meet
 * only through frameLock and the frameAvailable flag, while updateTexImage, drawing and reading
 * stay on the thread that holds the context. release tears down EGL first, then the Surface and
 * SurfaceTexture, and resets every handle, so a second call skips the EGL teardown.
 */
package app.image.processing;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import app.render.encode.TextureRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Offscreen renderer of decoded video frames: a decoder draws into surface, awaitFrame latches the
 * frame, drawFrame renders it through textureRender into a width x height pbuffer, and readPixels
 * copies the result out as RGBA. Made and used on one thread, whose EGL context it makes current.
 */
public class FrameRenderer implements SurfaceTexture.OnFrameAvailableListener {
    public final int width;
    public final int height;
    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    public final TextureRender textureRender = new TextureRender();
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    public final Object frameLock = new Object();
    public boolean frameAvailable;

    public FrameRenderer(int width, int height, CodecConfig config) {
        this.width = width;
        this.height = height;
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version takes the major number at index 0 and the minor at index 1; neither is read
        // afterwards.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only one matching config is asked for, and count[0] tells whether any was found.
        if (!EGL14.eglChooseConfig(eglDisplay, config.getConfigAttributes(), 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("unable to find an EGL config");
        }
        // No share context is given, so textures and programs made here are visible only to this
        // renderer.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        // The context must be current before surfaceCreated, because its GL calls act on the
        // current context.
        if (eglContext == null || eglSurface == null || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("unable to set up the EGL surface");
        }
        textureRender.surfaceCreated();
        // The SurfaceTexture streams decoded frames into the external texture made just above;
        // textureId stays -1 until surfaceCreated has run.
        surfaceTexture = new SurfaceTexture(textureRender.textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // Only sets the flag and wakes waiters; the image itself is latched later by awaitFrame on
        // the GL thread.
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /** Waits up to timeoutMs for the next decoded frame and latches it; false when none came. */
    public boolean awaitFrame(long timeoutMs) throws InterruptedException {
        synchronized (frameLock) {
            // This is a single wait, not a loop, so a timeout or spurious wakeup falls through to
            // the recheck and reports false. With timeoutMs 0, Object.wait has no time limit.
            if (!frameAvailable) frameLock.wait(timeoutMs);
            if (!frameAvailable) return false;
            // Cleared before latching, so the next onFrameAvailable counts as a new frame.
            frameAvailable = false;
        }
        // Runs outside the lock, so the listener is never blocked on it, and it needs this
        // thread's EGL context to be current.
        surfaceTexture.updateTexImage();
        return true;
    }

    public void drawFrame(boolean invert) {
        textureRender.drawFrame(surfaceTexture, invert);
    }

    public void readPixels(ByteBuffer buffer) {
        // glReadPixels writes from the buffer's position, so the buffer is rewound before and
        // after. It needs width*height*4 bytes; for example, 640x480 needs 1,228,800.
        buffer.rewind();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();
    }

    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is destroyed while still current; eglReleaseThread then unbinds it from
            // this thread before eglTerminate.
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        if (surface != null) surface.release();
        if (surfaceTexture != null) surfaceTexture.release();
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        surface = null;
        surfaceTexture = null;
    }

    /** Draws the external video texture as a full quad; transformMatrix places it. */
    public static class TextureRender {
        public static final String VERTEX_SHADER =
                "uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uSTMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                "}\n";
        /**
         * samplerExternalOES and this extension are needed to sample the texture that a
         * SurfaceTexture fills.
         */
        public static final String FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "void main() {\n" +
                "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n";
        /**
         * Four vertices in triangle-strip order cover clip space, each 5 floats (20 bytes), which
         * is the stride drawFrame passes.
         */
        public static final float[] QUAD = {
                // x, y, z, u, v
                -1f, -1f, 0f, 0f, 0f,
                1f, -1f, 0f, 1f, 0f,
                -1f, 1f, 0f, 0f, 1f,
                1f, 1f, 0f, 1f, 1f,
        };

        public final float[] transformMatrix = new float[16];
        public final float[] stMatrix = new float[16];
        public final FloatBuffer vertices;
        public int program;
        public int textureId = -1;

        public TextureRender() {
            // A direct buffer in native order is what glVertexAttribPointer reads; 20 floats at 4
            // bytes each make 80 bytes.
            vertices = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertices.put(QUAD).position(0);
            Matrix.setIdentityM(transformMatrix, 0);
            Matrix.setIdentityM(stMatrix, 0);
        }

        public void surfaceCreated() {
            program = TextureRenderer.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            textureId = TextureRenderer.createExternalTexture();
            // glTexParameteri acts on whichever external texture is bound at this point.
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        public void drawFrame(SurfaceTexture st, boolean invert) {
            // Fetched again on each draw, because the transform belongs to the image latched last.
            st.getTransformMatrix(stMatrix);
            if (invert) {
                // Negating the y scale and moving the y offset to 1 minus it mirrors v. For
                // example, identity (scale 1, offset 0) becomes scale -1, offset 1, so v=0 maps to
                // 1 and v=1 maps to 0.
                stMatrix[5] = -stMatrix[5];
                stMatrix[13] = 1.0f - stMatrix[13];
            }
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int texCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
            // Position 0 points at x,y,z and position 3 at u,v of the same vertex; both step 20
            // bytes per vertex.
            vertices.position(0);
            GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 20, vertices);
            GLES20.glEnableVertexAttribArray(position);
            vertices.position(3);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 20, vertices);
            GLES20.glEnableVertexAttribArray(texCoord);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, transformMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // Blocks until the GL commands have run, so the frame is complete when drawFrame
            // returns.
            GLES20.glFinish();
        }
    }
}
