package app.lansator.editor.share;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the device's GL (the host has no GPU): Robolectric's GL stand-in, with the buffer names
 * the filter chain's quad asks for.
 */
@Implements(GLES20.class)
public class ShadowGLES20Buffers extends ShadowGLES20 {
    static int buffers;

    @Implementation
    protected static void glGenBuffers(int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            ids[offset + i] = ++buffers;
        }
    }
}
