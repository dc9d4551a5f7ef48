/*
 * A display control whose renderer is a WallpaperRenderer built by the nested factory, with a
 * DimOverlayRenderer drawn on top as the overlay. setDimAlpha sets how dark that overlay is and
 * requests a new frame.
 */
package app.render.gl;

import android.content.Context;

import app.render.mode.RendererFactory;
import app.lansator.control.LansatorDisplayControl;

import com.beltevik.sdk.common.rendering.LansatorRenderer;
import com.beltevik.sdk.common.rendering.RenderDelegate;
import com.beltevik.sdk.viewer.internal.view.tweening.NoTweeningMode;

public class WallpaperView extends LansatorDisplayControl<WallpaperRenderer> {
    public DimOverlayRenderer renderer2;


    public WallpaperView(Context context) {
        super(context, new WallpaperRendererFactory(context), new NoTweeningMode(), null);
        this.renderer2 = new DimOverlayRenderer();
        setOverlay(renderer2);
    }

    public void setDimAlpha(int alpha) {
        // Maps 0..255 to 0..1 without clamping; for example, 128 gives about 0.502. Only alpha
        // changes, so the dim color stays black. Before the uniform exists, the value waits in
        // dimColor and is uploaded when the overlay builds its GL objects, but a detach resets it
        // to 0.
        renderer2.dimColor[3] = alpha / 255f;
        if (renderer2.dimUniform != null) {
            renderer2.dimUniform.setValuesQuietly(renderer2.dimColor);
        }
        renderer.requestFrame();
    }

    public static class WallpaperRendererFactory implements RendererFactory<WallpaperRenderer> {
        public Context context;

        public WallpaperRendererFactory(Context context) {
            this.context = context;
        }

        @Override
        public WallpaperRenderer createRenderer(RenderDelegate renderDelegate, LansatorRenderer.Observer listener) {
            return new WallpaperRenderer(context, renderDelegate, listener);
        }
    }

    @Override
    public void start() {
        // Listeners are attached before super.start(); sensor input is only hooked up when touch
        // is enabled.
        if (gestureListener != null && gestureDetector != null) {
            gestureDetector.setListener(gestureListener);
        }
        if (touchEnabled && sensorController != null && sensorListener != null) {
            sensorController.addListener(sensorListener);
        }
        super.start();
    }

    @Override
    public void pause() {
        super.pause();
    }
}
