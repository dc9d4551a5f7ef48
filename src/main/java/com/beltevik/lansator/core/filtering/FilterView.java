/*
 * Shows a GL surface view that draws through a FilterViewRenderer whose filter starts as a
 * DefaultFilter.
 */
package com.beltevik.lansator.core.filtering;

import android.content.Context;
import android.util.AttributeSet;

import com.beltevik.lansator.opengl.visualization.ThreadedGLSurfaceView;

import unnamed.DefaultFilter;
import unnamed.FilterViewRenderer;

public class FilterView extends ThreadedGLSurfaceView {

    /**
     * Public and final, so callers can change its config but cannot replace the renderer.
     */
    public final FilterViewRenderer renderer;

    public FilterView(Context context) {
        this(context, null);
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new FilterViewRenderer();
        renderer.config.filter = new DefaultFilter();
        // The renderer is created and configured before it is set, so the first frame already uses
        // the default filter.
        setRenderer(renderer);
        setRenderMode(0);
    }

}
