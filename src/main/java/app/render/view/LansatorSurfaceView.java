/*
 * A GL view that implements LansatorRenderer by storing view settings (size, zoom, auto-fit mode,
 * overlay queue and transform) and forwarding each one to the current RenderDelegate. Pan and zoom
 * edit the transform matrix, clamp its translation, push it to the delegate and request a frame.
 * setDelegate replays the stored settings onto a new delegate, so settings made before it was
 * attached are kept. Frame callbacks return through RenderListenerAdapter, which reads the view's
 * listener.
 */
package app.render.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.View;

import app.cache.RendererHolder;
import app.viewer.core.graphics.RenderTask;
import app.render.queue.RenderQueue;
import app.gl2.ProgramListener;
import app.render.mode.ScaleMode;
import app.settings2.Preferences;
import app.viewer.core.ui.control.Job;

import com.beltevik.sdk.common.rendering.LansatorRenderer;
import com.beltevik.sdk.common.rendering.RenderDelegate;

import app.util.AppUtils;

import java.io.IOException;
import java.util.List;

@SuppressLint("ViewConstructor")
public class LansatorSurfaceView extends Job implements LansatorRenderer {
    /**
     * Kept so setDelegate can replay it. A width of 0 means no size has been set yet.
     */
    public int[] viewSize = {0, 0};
    /**
     * The matrix is column-major as android.opengl.Matrix uses it. Indices 12 and 13 hold the x
     * and y translation, and indices 0 and 5 hold the x and y scale.
     */
    public TransformState transform = new TransformState();
    /**
     * Null until set. isReady reports whether it exists, and setTransform and resume use it only
     * then.
     */
    public RenderQueue overlayCompositor = null;
    public float zoom = 0.0f;
    public boolean zoomLocked = false;
    public ScaleMode autoFittingMode = ScaleMode.ZOOM_TO_CROP;
    public RenderDelegate.FrameListener renderListener = new RenderListenerAdapter(this);
    public RenderDelegate<?> delegate;
    public LansatorRenderer.Observer listener;

    @Override
    public void rotate(float f, float f2) {
        if (!isRenderingEnabled() || this.delegate == null || getView() == null) {
            return;
        }
        float[] fArr = {getView().getWidth(), getView().getHeight()};
        TransformState transformState = this.transform;
        float[] fArr2 = transformState.matrix;
        // Pixels become GL units, where the full width spans 2. For example, a 250 px drag on a
        // 1000 px view adds 0.5. The y term is subtracted because screen y grows downward while GL
        // y grows upward.
        fArr2[12] = ((f * 2.0f) / fArr[0]) + fArr2[12];
        fArr2[13] = fArr2[13] - ((f2 * 2.0f) / fArr[1]);
        // Translation is clamped before the matrix is sent, so the delegate gets the limited
        // value.
        transformState.clampTranslation();
        this.delegate.setMatrix(this.transform.matrix);
        requestFrame();
    }

    @Override
    public void requestRender() {
        if (!isRenderingEnabled() || this.delegate == null || getView() == null) {
            return;
        }
        TransformState transformState = this.transform;
        // Resets to identity with scale 1, which undoes all pan and zoom.
        Matrix.setIdentityM(transformState.matrix, 0);
        transformState.scale = 1.0f;
        this.delegate.setMatrix(this.transform.matrix);
        requestFrame();
    }

    // Scales around the focus point, keeping the scale between 1x and 4x.
    @Override
    public void zoomAround(float f, float f2, float f3) {
        if (!isRenderingEnabled() || this.delegate == null || getView() == null) {
            return;
        }
        float[] fArr = {getView().getWidth(), getView().getHeight()};
        TransformState transformState = this.transform;
        float scale = transformState.scale;
        float f4 = 2.0f * scale;
        float f5 = f2 / fArr[0] * f4;
        float[] fArr2 = transformState.matrix;
        // The content coordinate under the focus is 2*x/width - tx/scale - 1. For example, width
        // 1000, x 750, scale 1 and tx 0 give 0.5.
        float f6 = (f5 - fArr2[12]) / scale - 1.0f;
        float f7 = ((1.0f - f3 / fArr[1]) * f4 - fArr2[13]) / scale - 1.0f;
        // The factor multiplies the current scale. For example, scale 3 times factor 2 clamps to
        // 4.
        float min = Math.min(4.0f, Math.max(1.0f, f * scale));
        float[] fArr3 = transformState.matrix;
        fArr3[0] = min;
        fArr3[5] = min;
        float f8 = fArr3[12];
        float f9 = min - transformState.scale;
        // Shifting by the focus times the scale change keeps that content point fixed. For
        // example, with focus 0.5 and scale going from 1 to 2, tx becomes -0.5, and 2*0.5 - 0.5 is
        // still 0.5 on screen.
        fArr3[12] = f8 - f6 * f9;
        fArr3[13] -= f9 * f7;
        transformState.scale = min;
        transformState.clampTranslation();
        this.delegate.setMatrix(this.transform.matrix);
        requestFrame();
    }

    @Override
    public void setOverlayCompositor(RenderQueue renderQueue) {
        // Stored so that a later delegate receives it in setDelegate.
        this.overlayCompositor = renderQueue;
        RenderDelegate<?> renderDelegate = this.delegate;
        if (renderDelegate != null) {
            renderDelegate.setOverlayCompositor(renderQueue);
        }
    }

    @Override
    public void animate(float f, boolean z) {
        // Stored so that setDelegate can replay it.
        this.zoom = f;
        this.zoomLocked = z;
        RenderDelegate<?> renderDelegate = this.delegate;
        if (renderDelegate != null) {
            renderDelegate.setAnimating(f, z);
        }
    }

    @Override
    public void resize(int i, int i2) {
        int[] iArr = this.viewSize;
        iArr[0] = i;
        iArr[1] = i2;
        RenderDelegate<?> renderDelegate = this.delegate;
        if (renderDelegate != null) {
            renderDelegate.resize(i, i2);
        }
    }

    @Override
    public void setTransform(RenderTask renderTask) {
        // Without a queue the task is dropped. With a queue it is enqueued, but a frame is
        // requested only while rendering is enabled.
        if (isReady()) {
            this.overlayCompositor.enqueue(renderTask);
            if (isRenderingEnabled()) {
                requestFrame();
            }
        }
    }

    @Override
    public boolean isReady() {
        return this.overlayCompositor != null;
    }

    @Override
    public void pause() {
        stop();
    }

    @Override
    public void resume() {
        if (isReady()) {
            this.overlayCompositor.moveAllToDone();
        }
    }

    public ProgramListener getResourceManager() {
        RenderDelegate<?> renderDelegate = this.delegate;
        // Returns null when no delegate is attached.
        return renderDelegate != null ? renderDelegate.getCurrentFilters() : null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setAutoFitting(ScaleMode scaleMode) {
        this.autoFittingMode = scaleMode;
        RenderDelegate<?> renderDelegate = this.delegate;
        if (renderDelegate != null) {
            renderDelegate.setAutoFitting(scaleMode);
        }
    }

    public void setListener(LansatorRenderer.Observer observer) {
        this.listener = observer;
    }

    @Override
    public void setDelegate(RenderDelegate renderDelegate) {
        if (isRenderingEnabled()) {
            // Only a warning. The switch still goes ahead.
            AppUtils.log("DirectRender", "Please disable the renderer before switching the delegate !");
        }
        RenderDelegate<?> renderDelegate2 = this.delegate;
        if (renderDelegate2 != null) {
            // The old delegate's frame listener is cleared before it is replaced.
            renderDelegate2.setFrameListener(null);
        }
        this.delegate = renderDelegate;
        if (renderDelegate != null) {
            int[] iArr = this.viewSize;
            // A zero width means resize was never called, so no size is replayed.
            if (iArr[0] != 0) {
                renderDelegate.resize(iArr[0], iArr[1]);
            }
            this.delegate.setAnimating(this.zoom, this.zoomLocked);
            this.delegate.setAutoFitting(this.autoFittingMode);
            this.delegate.setFrameListener(this.renderListener);
            RenderQueue renderQueue = this.overlayCompositor;
            if (renderQueue != null) {
                this.delegate.setOverlayCompositor(renderQueue);
            }
        }
        // Called even when the new delegate is null.
        onDelegateAttached(this.delegate);
    }

    public LansatorSurfaceView(Context context, AttributeSet attributeSet, RenderDelegate renderDelegate, LansatorRenderer.Observer observer) {
        super(context, attributeSet);
        setId(-1);
        this.delegate = renderDelegate;
        this.listener = observer;
        // The delegate is used without a null check, so the constructor requires a non-null one.
        renderDelegate.setFrameListener(this.renderListener);
        // Requests an OpenGL ES 2 context.
        setEGLContextClientVersion(2);
        setInitialRenderDelegate(renderDelegate);
    }

    @Override
    public synchronized void setImageBundle(RendererHolder rendererHolder) {
        // Synchronized. The bundle goes to the delegate when rendering is on. Otherwise it is
        // closed here, and a close failure is logged, not rethrown.
        if (isRenderingEnabled() && this.delegate != null) {
            this.delegate.setImageBundle(rendererHolder);
        } else if (rendererHolder != null) {
            try {
                rendererHolder.close();
            } catch (IOException e) {
                AppUtils.logException("DirectRender", "Cannot close image bundle", e);
            }
        }
    }

    @Override
    public void setFilters(List<Preferences> list) {
    }

    @Override
    public void setIntrinsicZoom(float f) {
        // Like the other setters, this skips a null delegate.
        RenderDelegate<?> renderDelegate = this.delegate;
        if (renderDelegate != null) {
            renderDelegate.setIntrinsicZoom(f);
        }
    }
}
