/*
 * Creates and destroys the EGL rendering context, requesting the client API version given at
 * construction.
 */
package app.render.gl;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class ContextFactory implements GLSurfaceView.EGLContextFactory {
    public int clientVersion = 0;

    public ContextFactory(int version) {
        clientVersion = version;
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
        // A nonzero version gives the attribute list {EGL_CONTEXT_CLIENT_VERSION, version,
        // EGL_NONE}, so 2 asks for an OpenGL ES 2 context. Zero passes null and leaves the version
        // to EGL's default. No shared context is passed.
        final int[] attr = (clientVersion != 0)
                ? new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE}
                : null;
        return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attr);
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
}
