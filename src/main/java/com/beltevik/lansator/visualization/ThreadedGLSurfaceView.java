package com.beltevik.lansator.visualization;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Provides access to an offscreen OpenGL ES thread for use in managing offscreen rendering contexts.
 */
public class ThreadedGLSurfaceView extends GLSurfaceView {

    /**
     * EGL10 does not define this attribute, so its value is declared here.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /***
     * This object's offscreen thread that will be used to create an OpenGL Context and perform
     * offscreen rendering operations.
     */
    public OffscreenOpenGLThread offscreen_opengl_thread = new OffscreenOpenGLThread();

    /**
     * Constructs a new instance of ThreadedGLSurfaceView with default values.
     */
    public ThreadedGLSurfaceView(Context context) {
        this(context, null);
    }

    /**
     * Constructs a new instance of ThreadedGLSurfaceView with provided attributes.
     */
    public ThreadedGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // GLSurfaceView requires the client version and context factory to be set before
        // setRenderer, so this runs in the constructor.
        initializeContextAndThread();
    }

    /**
     * Sets up the GLES 2 context factory that also creates the offscreen thread's context.
     */
    private void initializeContextAndThread() {
        // Use context 2.0.
        setEGLContextClientVersion(2);

        // Modify the factory used to create our context.
        setEGLContextFactory(new EGLContextFactory() {
            // Runs on the rendering thread each time the framework creates a context. Each call
            // also creates a new offscreen context and pbuffer and resumes the shared executor.
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
                // Force the framework to associate our surface with a GLES 2 context.
                int[] attribList = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
                // This context shares with no other context; the offscreen context shares with
                // this one instead.
                EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribList);

                // Call the thread's create method now that the OpenGL context has been created.
                offscreen_opengl_thread.create(egl, context, display, eglConfig, attribList);

                return context;
            }

            // Destroys only the context passed in; the offscreen context and pbuffer are not
            // touched here.
            public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                egl.eglDestroyContext(display, context);
            }
        });
    }

}
