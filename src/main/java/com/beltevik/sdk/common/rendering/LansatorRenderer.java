package com.beltevik.sdk.common.rendering;

import android.view.View;

import app.cache.RendererHolder;
import app.auth2.RenderCallback;
import app.settings2.Preferences;
import app.render.mode.ScaleMode;
import app.render.queue.RenderQueue;

import java.util.List;

/**
 *
 * LansatorRenderer is responsible for the rendering of a single lansator in an open GL context.
 *
 *
 */
public interface LansatorRenderer {
    /**
     * Told when rendering starts, when the surface size changes, and of each frame drawn.
     */
    public interface Observer {
        void onStart();

        void onSizeChanged(int width, int height);

        void onFrame(long time, float zoom);
    }

    /**
     * Takes the untyped RendererHolder, while RenderDelegate takes a holder typed by its tweening
     * info.
     */
    void setImageBundle(RendererHolder images);
    /**
     * Rotates the rendered image with respect to the view coordinate system.
     *
     * @param x The x coordinate of touch event in pixels
     * @param y The y coordinate of touch event in pixels
     */

    void rotate(float x, float y);

    /**
     * Rotate by angles
     */
    void rotateByAngles(float xDegrees, float yDegrees, float fraction);

    /**
     * Animates the Lansator. The animation is driven by a percentage value where 0.0 means the
     * start and 1.0 means end.
     *
     * @param degree the degree in decimal values between 0 and 1.0
     */
    public void animate(float degree, boolean animate);

    /**
     * Resize the canvas.
     * @param width New width.
     * @param height New height.
     */
    public void resize(int width, int height);


    /**
     * Set new filters of this renderer;
     * @param filters new set of filters
     */
    public void setFilters(List<Preferences> filters);
    /**
     * Transform canvas.
     * @param transformation implements transformation.
     */
    void setTransform(RenderCallback transformation);

    /**
     * @return true if rendered is ready to draw.
     */
    public boolean isReady();

    /**
     * Pauses rendering.
     */
    public void pause();

    /**
     * Resumes rendering.
     */
    public void resume();

    public void start();


    /**
     * Implementations may block during teardown, so callers must handle or pass on
     * InterruptedException.
     */
    void onDestroy() throws InterruptedException;

    /**
     * Returns a long result, while requestRender returns nothing; callers that need a value must
     * use this method.
     */
    public long requestFrame();

    /**
     * Asks for a redraw without returning a value.
     */
    public void requestRender();
    /**
     * Get view (canvas) instance.
     * @return view instance
     */
    View getView();
    /**
     * Enable or disable auto-fitting
     * @param scale auto-fitting
     */
    void setAutoFitting(ScaleMode scale);

    /**
     * Connect this renderer to the given delegate.
     * @param renderDelegate new delegate.
     */
    void setDelegate(RenderDelegate renderDelegate);

    /**
     * Set render queue to correctly process overlays on top of the screen.
     * @param queue instance of {@link RenderQueue}
     */
    void setOverlayCompositor(RenderQueue queue);

    /**
     * Enable or disable renderer to draw Render view on this particular frame.
     * @param enable render state
     */
    void setRenderEnabled(boolean enable);

    /**
     * Unit (fraction value depending on animation state) which controls the intrinsic zoom value
     * @param unit zoom-value
     */
    void setIntrinsicZoom(float unit);
}
