/*
 * A display control that exposes its renderer's view and, when started, also registers the sensor
 * listener and attaches the gesture detector to that view, depending on the touch, motion and
 * swipe flags it inherits.
 */
package app.lansator.control;

import android.content.Context;
import android.view.View;

import app.render.factory2.RenderFactory;
import app.render.mode.RendererFactory;
import com.beltevik.sdk.common.rendering.LansatorRenderer;

public class LansatorRenderView<RENDERCLASS extends LansatorRenderer>  extends LansatorDisplayControl<RENDERCLASS> {

    public LansatorRenderView(Context context, RendererFactory<RENDERCLASS> rendererFactory, RenderFactory renderFactory, LansatorDisplayControl.DisplayCallback displayCallback) {
        super(context, rendererFactory, renderFactory, displayCallback);
    }

    public View getRendererView() {
        // Returns null while no renderer exists.
        return renderer != null ? renderer.getView() : null;
    }

    @Override
    public synchronized void start() {
        // The isRunning check keeps a second start call from adding the sensor listener again or
        // attaching the gesture detector twice.
        if (!isRunning()) {
            super.start();
            if (touchEnabled && sensorController != null && sensorListener != null) {
                sensorController.addListener(sensorListener);
            }

            // a view that takes no swipes leaves the touch to its own click
            if (motionEnabled && swipeEnabled) {
                gestureDetector.attach(getRendererView(), gestureListener);
            }
        }
    }
}
