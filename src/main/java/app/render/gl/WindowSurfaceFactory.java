/*
 * Creates EGL window surfaces, retrying until creation succeeds, and destroys them.
 */
package app.render.gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class WindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {

    @Override
    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
        EGLSurface result = null;
        // Loops until eglCreateWindowSurface returns non-null. Exceptions are swallowed, and a
        // null result sleeps 10 ms and continues. An interrupt during the sleep just restarts the
        // loop. So this never returns null and blocks the calling thread for as long as creation
        // fails.
        do {
            try {
                try {
                    result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
                } catch (Throwable t) {
                    /* ignored, retried below */
                } finally {
                    if (result == null) {
                        // wait briefly before the next attempt
                        Thread.sleep(10);
                        continue;
                    }
                }
                break;
            } catch (InterruptedException e) {
                /* keep retrying */
            }
        } while (true);
        return result;
    }

    @Override
    public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
        egl.eglDestroySurface(display, surface);
    }
}
