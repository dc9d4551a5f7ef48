/*
 * Adapts a RenderDelegate to the LansatorRenderer interface and owns the GL render thread, started
 * in the constructor with OpenGL ES 2 settings. Size, animation, fit mode and overlay compositor
 * are cached in fields and forwarded to the current delegate. setDelegate replays those cached
 * values onto a new delegate. Overlay callbacks are only queued once an overlay compositor is set,
 * which is what isReady reports.
 */
package app.render.gl;

import android.content.Context;
import android.view.View;

import app.cache.RendererHolder;
import app.auth2.RenderCallback;
import app.render.mode.ScaleMode;
import app.render.queue.RenderQueue;
import app.settings2.Preferences;
import app.util.AppUtils;

import com.beltevik.sdk.common.rendering.LansatorRenderer;
import com.beltevik.sdk.common.rendering.RenderDelegate;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class WallpaperRenderer extends GlRenderController implements LansatorRenderer {
    public int[] viewSize = {0, 0};
    public RenderDelegate<?> delegate;
    /**
     * Kept so the same listener object can be reinstalled on each new delegate.
     */
    public RenderDelegate.FrameListener delegateListener;
    public LansatorRenderer.Observer listener;
    public RenderQueue overlayCompositor = null;
    public float intrinsicZoom = 0f;
    public boolean autoFitting = false;
    public ScaleMode autoFittingMode = ScaleMode.ZOOM_TO_CROP;

    public WallpaperRenderer(Context context, RenderDelegate delegate, LansatorRenderer.Observer listener) {
        this.delegateListener = new RenderDelegate.FrameListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSizeChanged(int width, int height) {
                // Reads the field at call time, so a listener reassigned later still gets size
                // changes; while it is null they are dropped.
                final LansatorRenderer.Observer observer = WallpaperRenderer.this.listener;
                if (observer != null) {
                    observer.onSizeChanged(width, height);
                }
            }

            @Override
            public void onFrame(long timestampMs, float dtime) {
            }
        };

        this.delegate = delegate;
        this.listener = listener;
        delegate.setOverlay(delegateListener);

        {
            checkNotInitialized();
            // The version is set before the defaults below, since both the config chooser and the
            // context factory take it.
            glVersion = 2;
            checkNotInitialized();
            renderDelegate = delegate;
            // Defaults fill only what is still unset: a config preferring RGB_565 with a 16-bit
            // depth buffer, an ES 2 context, and a retrying window surface factory.
            if (configChooser == null) {
                configChooser = new EglConfigChooser.SimpleConfigChooser(true, glVersion);
            }
            if (contextFactory == null) {
                contextFactory = new ContextFactory(glVersion);
            }
            if (surfaceFactory == null) {
                surfaceFactory = new WindowSurfaceFactory();
            }
            // The thread sees this controller only through a WeakReference and is started inside
            // the constructor.
            renderThread = new GlRenderThread(new WeakReference<>(this),
                    configChooser, contextFactory, surfaceFactory, null);
            renderThread.start();
        }
    }

    @Override
    public void setDelegate(RenderDelegate delegate) {
        // Only a warning; the switch goes ahead even while rendering is enabled.
        if (renderEnabled) {
            AppUtils.log("LansatorWallpaper", "Please disable the renderer before switching the delegate !");
        }
        if (this.delegate != null) {
            // Detaches the frame listener so the old delegate stops reporting to this renderer.
            this.delegate.setOverlay((RenderDelegate.FrameListener) null);
        }
        this.delegate = delegate;

        if (this.delegate != null) {
            // A width of 0 means no size has arrived yet, so no resize is sent.
            if (viewSize[0] != 0) {
                this.delegate.resize(viewSize[0], viewSize[1]);
            }
            this.delegate.setAnimating(intrinsicZoom, autoFitting);
            this.delegate.setAutoFitting(autoFittingMode);
            this.delegate.setOverlay(delegateListener);
            if (overlayCompositor != null) {
                this.delegate.setOverlayCompositor(overlayCompositor);
            }
        }

        setRenderDelegate(delegate);
    }

    @Override
    public synchronized void setImageBundle(RendererHolder imageBundle) {
        // With rendering on and a delegate present, the bundle is handed to the delegate.
        // Otherwise it is closed here rather than kept. A close failure is only logged.
        if (renderEnabled && delegate != null) {
            delegate.setImageBundle(imageBundle);
        } else if (imageBundle != null) {
            try {
                imageBundle.close();
            } catch (IOException e) {
                AppUtils.logException("LansatorWallpaper", "Error closing image bundle", e);
            }
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        if (isReady()) {
            // Marks every queued overlay entry done, then asks for a fresh frame.
            overlayCompositor.moveAllToDone();
            requestFrame();
        }
    }

    @Override
    public void rotate(float deltaX, float deltaY) {
    }

    @Override
    public void rotateByAngles(float deltaX, float deltaY, float deltaZ) {
    }

    @Override
    public void animate(float magnitude, boolean animate) {
        // Cached so setDelegate can pass the same values to a later delegate.
        this.intrinsicZoom = magnitude;
        this.autoFitting = animate;
        if (delegate != null) {
            delegate.setAnimating(magnitude, animate);
        }
    }

    @Override
    public void resize(int width, int height) {
        viewSize[0] = width;
        viewSize[1] = height;
        if (delegate != null) {
            delegate.resize(width, height);
        }
    }

    @Override
    public void start3() {
    }

    @Override
    public void requestRender() {
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public void setAutoFitting(ScaleMode fillMode) {
        this.autoFittingMode = fillMode;
        if (delegate != null) {
            delegate.setAutoFitting(fillMode);
        }
    }

    @Override
    public void setFilters(List<Preferences> preferences) {
    }

    @Override
    public void setIntrinsicZoom(float zoom) {
        // Not cached, so a delegate set later does not receive this zoom.
        if (delegate != null) {
            delegate.setIntrinsicZoom(zoom);
        }
    }

    @Override
    public void setOverlayCompositor(RenderQueue renderQueue) {
        this.overlayCompositor = renderQueue;
        if (delegate != null) {
            delegate.setOverlayCompositor(overlayCompositor);
        }
    }

    @Override
    public void setTransform(RenderCallback callback) {
        if (isReady()) {
            // Without a compositor, the callback is dropped and no frame is requested.
            overlayCompositor.enqueue(callback);
            requestFrame();
        }
    }

    @Override
    public boolean isReady() {
        return overlayCompositor != null;
    }
}
