/*
 * Wraps a renderer that drives a FilterDelegate and presents the pair to callers as one renderer.
 * Most control calls go straight to the wrapped renderer, while delegate swaps and filter lists go
 * to the filter delegate. The constructor installs a frame listener on the filter delegate that
 * records the view size, resizes the overlay compositor and forwards frame, size and start events
 * to the observer. Zoom, fit flag and scale mode are cached so that each delegate set later starts
 * with them.
 */
package app.render.filter;

import android.view.View;

import app.auth2.RenderCallback;
import app.cache.RendererHolder;
import app.filter.node.FilterChain;
import app.filter.node.FilterGraph;
import app.render.mode.ScaleMode;
import app.render.queue.RenderQueue;
import app.settings2.Preferences;

import com.beltevik.sdk.common.rendering.LansatorRenderer;
import com.beltevik.sdk.common.rendering.RenderDelegate;

import java.util.Collection;
import java.util.List;

/**
 * A LansatorRenderer that wraps another renderer and passes its frames through a FilterDelegate.
 */
public class FilterRenderer implements LansatorRenderer {
    /**
     * Shared with the wrapped renderer, which the factory built around this same object.
     */
    public FilterDelegate filterDelegate;
    /**
     * May be null; each callback copies it to a local so the null check and the call see the same
     * value.
     */
    public LansatorRenderer.Observer rendererListener;
    public RenderQueue overlayCompositor = null;

    public FilterRenderer(LansatorRenderer renderer, FilterDelegate filterDelegate,
            LansatorRenderer.Observer observer) {
        RenderDelegate.FrameListener delegateListener = new RenderDelegate.FrameListener() {
            @Override
            public void onFrame(long time, float zoom) {
                LansatorRenderer.Observer l = rendererListener;
                if (l != null) {
                    l.onFrame(time, zoom);
                }
            }

            @Override
            public void onSizeChanged(int width, int height) {
                // The view size is kept here and passed to the overlay compositor so it matches
                // the filter delegate's output size.
                FilterRenderer.this.viewWidth = width;
                FilterRenderer.this.viewHeight = height;
                if (overlayCompositor != null) {
                    overlayCompositor.setSize(viewWidth, viewHeight);
                }
                LansatorRenderer.Observer l = rendererListener;
                if (l != null) {
                    l.onSizeChanged(width, height);
                }
            }

            @Override
            public void onStart() {
                LansatorRenderer.Observer l = rendererListener;
                if (l != null) {
                    l.onStart();
                }
            }
        };
        this.renderer = renderer;
        this.rendererListener = observer;
        this.filterDelegate = filterDelegate;
        // An empty graph is installed at once, so the chain has a graph before any filters are
        // set.
        filterDelegate.setOverlay(delegateListener);
        filterDelegate.setOverlay(new FilterGraph());
    }
    
    public Collection<Preferences> getFilters() {
        FilterChain fc = filterDelegate.filterChain;
        // Creates an empty graph first if the chain has none, then returns what its copyEffects
        // gives.
        if (fc.graph == null) fc.graph = new FilterGraph();
        return fc.graph.copyEffects();
    }

    @Override
    public void animate(float direction, boolean thru) {
        // Cached so that setDelegate can pass them to a new delegate through setAnimating.
        this.userZoom = direction;
        this.zoomFit = thru;
        renderer.animate(direction, thru);
    }

    @Override
    public void setIntrinsicZoom(float scaleSize) {
        renderer.setIntrinsicZoom(scaleSize);
    }

    @Override
    public void rotate(float dx, float dy) {
        renderer.rotate(dx, dy);
    }

    @Override
    public void rotateByAngles(float trueAngle, float inPlane, float outPlane) {
        renderer.rotateByAngles(trueAngle, inPlane, outPlane);
    }

    @Override
    public void onDestroy() {
        // An interrupt during destroy restores the interrupt flag for the caller.
        try {
            renderer.onDestroy();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void pause() {
        renderer.pause();
    }

    @Override
    public void start() {
        // Only start checks the wrapped renderer for null.
        if (renderer != null) {
            renderer.start();
        }
    }

    @Override
    public void resize(int width, int height) {
        renderer.resize(width, height);
    }

    @Override
    public void resume() {
        renderer.resume();
        // The overlay step does nothing until an overlay compositor has been set.
        if (isReady()) {
            overlayCompositor.moveAllToDone();
            requestFrame();
        }
    }

    @Override
    public void setImageBundle(RendererHolder bundle) {
        renderer.setImageBundle(bundle);
    }

    @Override
    public void setRenderEnabled(boolean skipUpdate) {
        renderer.setRenderEnabled(skipUpdate);
    }

    @Override
    public void setDelegate(RenderDelegate delegate) {
        if (delegate != null) {
            // A new delegate gets the cached zoom, fit flag and scale mode before the filter
            // delegate takes it; a null one is passed on unchanged.
            delegate.setAnimating(userZoom, zoomFit);
            delegate.setAutoFitting(fitting);
        }
        filterDelegate.setDelegate(delegate);
    }
    
    @Override
    public long requestFrame() {
        return renderer.requestFrame();
    }

    @Override
    public void requestRender() {
        renderer.requestRender();
    }

    @Override
    public View getView() {
        return renderer.getView();
    }

    @Override
    public void setOverlayCompositor(RenderQueue compositor) {
        this.overlayCompositor = compositor;
        if(filterDelegate != null) {
            filterDelegate.setOverlayCompositor(compositor);
        }
    }

    @Override
    public void setTransform(final RenderCallback callback) {
        // Callbacks are dropped while no overlay compositor is set; otherwise each is enqueued and
        // a frame is requested.
        if (isReady()) {
            overlayCompositor.enqueue(callback);
            requestFrame();
        }
    }

    @Override
    public boolean isReady() {
        // Readiness here means only that an overlay compositor exists, unlike
        // FilterDelegate.isReady, which follows release and pause.
        return overlayCompositor != null;
    }

    public LansatorRenderer renderer = null;
    /**
     * Start at 1 and are updated by the listener's onSizeChanged.
     */
    public int viewWidth = 1, viewHeight = 1;
    public float userZoom = 0;
    public boolean zoomFit = false;
    /**
     * Scale mode passed to each new delegate; it starts at crop-to-fill zoom until setAutoFitting
     * changes it.
     */
    public ScaleMode fitting = ScaleMode.ZOOM_TO_CROP;

    @Override
    public void setAutoFitting(ScaleMode scaling) {
        this.fitting = scaling;
        renderer.setAutoFitting(scaling);
    }

    @Override
    public void setFilters(List<Preferences> effects) {
        // A null list is ignored and no frame is requested; otherwise the chain is updated and a
        // redraw requested.
        if(effects != null) {
            filterDelegate.setFilters(effects);
            requestFrame();
        }
    }
}
