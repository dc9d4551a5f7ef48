/*
 * Decorates another renderer factory so each renderer it makes draws through a filter chain. The
 * given delegate is wrapped in a FilterDelegate, the inner factory builds a renderer around it,
 * and a FilterRenderer joins both and takes the caller's observer.
 */
package app.render.filter;

import com.beltevik.sdk.common.rendering.LansatorRenderer;
import com.beltevik.sdk.common.rendering.RenderDelegate;

import app.render.mode.RendererFactory;

/**
 * A decorated factory for wrapping any renderer with a FilterDelegate.
 */
public class FilterRendererFactory implements RendererFactory {
    public RendererFactory delegateFactory;

    public FilterRendererFactory(RendererFactory delegateFactory) {
        this.delegateFactory = delegateFactory;
    }

    @Override
    public LansatorRenderer createRenderer(RenderDelegate renderDelegate,
            LansatorRenderer.Observer observer) {
        FilterDelegate filterDelegate = new FilterDelegate(renderDelegate);
        // No observer goes to the inner renderer, since FilterRenderer forwards events to the
        // caller's.
        LansatorRenderer filterRenderer = delegateFactory.createRenderer(filterDelegate, null);
        return new FilterRenderer(filterRenderer, filterDelegate, observer);
    }
}
