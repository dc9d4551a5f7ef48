/*
 * Receives frame callbacks from the view's delegate. Each call reads the view's current listener,
 * so a listener set later through setListener applies right away. Of the callbacks shown, only
 * onSizeChanged passes anything on, by casting the listener to CodecSurface.RenderCallback.
 */
package app.render.view;

import app.viewer.core.ui.control.CodecSurface;

import com.beltevik.sdk.common.rendering.LansatorRenderer;
import com.beltevik.sdk.common.rendering.RenderDelegate;

public class RenderListenerAdapter implements RenderDelegate.FrameListener {
    public final LansatorSurfaceView view;

    public RenderListenerAdapter(LansatorSurfaceView lansatorSurfaceView) {
        this.view = lansatorSurfaceView;
    }

    @Override
    public void onFrame(long j, float f) {
        LansatorRenderer.Observer observer = this.view.listener;
        if (observer != null) {
            LansatorRenderer.Observer renderCallback = (CodecSurface.RenderCallback) observer;
        }
    }

    @Override
    public void onSizeChanged(int i, int i2) {
        // Casting null yields null, so the cast can come before the check, and a missing listener
        // is skipped.
        CodecSurface.RenderCallback renderCallback = (CodecSurface.RenderCallback) this.view.listener;
        if (renderCallback != null) {
            renderCallback.onSizeChanged(i, i2);
        }
    }

    @Override
    public void onStart() {
        LansatorRenderer.Observer observer = this.view.listener;
        if (observer != null) {
            LansatorRenderer.Observer renderCallback = (CodecSurface.RenderCallback) observer;
        }
    }
}
