/*
 * Builds each renderer as a RenderSurfaceView from a stored Android context and attribute set,
 * passing along the caller's delegate and observer.
 */
package app.render.delegate;

import android.content.Context;
import android.util.AttributeSet;

import app.render.view.RenderSurfaceView;

import com.beltevik.sdk.common.rendering.LansatorRenderer;
import com.beltevik.sdk.common.rendering.RenderDelegate;

public class RendererFactory implements app.render.mode.RendererFactory{
    public Context context;
    public AttributeSet attributes;

    public RendererFactory(Context context, AttributeSet attributes){
        this.context = context;
        this.attributes = attributes;
    }

    /**
     * Every call creates a new view, and all of them share the same context and attributes.
     */
    @Override
    public LansatorRenderer createRenderer(RenderDelegate delegate, LansatorRenderer.Observer observer) {
        return new RenderSurfaceView(context, attributes, delegate, observer);
    }
}
