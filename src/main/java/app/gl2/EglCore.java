package app.gl2;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An EGL14 GLES 2 context with an off-screen (pbuffer) surface of width x height.
 */
public class EglCore {
    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /** Context to share objects with; null shares nothing */
    public EGLContext sharedContext;
    public int width;
    public int height;
    /** What the owner hands on when it makes the context (GlCommandThread: its queue capacity). */
    public int flags;

    public EglCore() {
    }

    public EglCore(int flags) {
        this.flags = flags;
    }

    /** Makes the context with an off-screen surface of the given size. */
    public void createSurface(int width, int height) {
        this.width = width;
        this.height = height;
        setup();
    }

    /** Readies the current context for drawing on the whole surface. */
    public void prepare() {
        android.opengl.GLES20.glViewport(0, 0, width, height);
    }

    public void setup() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1))
            throw new GlException("Cannot initialize EGL");
        int[] attributes = {
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0)
            throw new GlException("No EGL config for GLES 2");
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0],
            sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT,
            new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT)
            throw new GlException("Cannot create EGL context");
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
            new int[] { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE }, 0);
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
            throw new GlException("Cannot make EGL context current");
    }

    /**
     * Safe to call when nothing was set up.
     */
    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE)
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            if (eglContext != EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
