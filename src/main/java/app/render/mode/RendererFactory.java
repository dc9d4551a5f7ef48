package app.render.mode;

import com.beltevik.sdk.common.rendering.LansatorRenderer;
import com.beltevik.sdk.common.rendering.RenderDelegate;

/**
 * Creates renderers on request.
 */
public interface RendererFactory<RENDERCLASS extends LansatorRenderer> {

    /**
     * Creates a renderer for the given delegate and observer.
     *
     * @return LansatorRenderer
     */
    RENDERCLASS createRenderer(RenderDelegate delegate, LansatorRenderer.Observer observer);
}
