/*
 * Sets up an OpenGL ES 2.0 context with a WhiteGLRenderer, except inside the layout editor. It
 * draws only on request rather than continuously.
 */
package com.beltevik.lansator;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Renders a White surface view.
 */
public class WhiteGLSurfaceView extends GLSurfaceView {

    WhiteGLRenderer mRenderer;

    public WhiteGLSurfaceView(Context context) {
        super(context);
        // Skipped in the layout editor, where no GL context can be created.
        if (!isInEditMode())
            initGL();
    }

    public WhiteGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode())
            initGL();

    }

    void initGL(){
        setEGLContextClientVersion(2);
        mRenderer = new WhiteGLRenderer();
        setRenderer(mRenderer);
        // Must follow setRenderer, because GLSurfaceView rejects a render mode set before a
        // renderer exists.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
}
