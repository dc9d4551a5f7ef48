/*
 * Supplies the attribute list, as key and value pairs, that FrameRenderer passes to
 * eglChooseConfig when it picks its offscreen surface config.
 */
package app.image.processing;

import android.opengl.EGL14;

/** RGBA 8888, OpenGL ES 2, pbuffer surface. */
public class DefaultCodecConfig implements CodecConfig {
    @Override
    public int[] getConfigAttributes() {
        // Each call builds a new array, ended by EGL_NONE, which eglChooseConfig needs to find the
        // end of the list.
        return new int[]{
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
    }
}
