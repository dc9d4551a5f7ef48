package com.beltevik.sdk.common.rendering;

import app.cache.RendererHolder;
import app.render.mode.ScaleMode;
import app.gl2.ProgramListener;
import app.render.queue.RenderQueue;
import app.render.tween.TweeningInfo;

/**
 * Generic in the tweening info type, so setImageBundle accepts only holders built for that same
 * type.
 */
public interface RenderDelegate<TweeningInfoType extends TweeningInfo> {
    /**
     * SQUARE is a value of its own, so code that branches on width against height must also handle
     * the equal case.
     */
    enum Orientation {
        PORTRAIT,
        LANDSCAPE,
        SQUARE
    }

    /**
     * Listener for overlay rendering.
     */
    interface FrameListener {
        /**
         * Handler for overlay rendering initialization that occurs when new renderer is assigned.
         */
        void onStart();

        /**
         * Handler for resizing event, during which overlay rendering is resizes too.
         * @param width new width of the view.
         * @param height of the view.
         */
        void onSizeChanged(int width, int height);

        /**
         * Handler for frame rendering that occurs on this particular frame.
         * @param time shows frame time.
         */
        void onFrame(long time, float value);
    }

    /**
     * Sets the transform as a float array; getMatrix returns the matrix applied on the current
     * frame.
     */
    void setMatrix(final float matrix[]);

    /**
     * Update time of current frame.
     * @param time showing new frame time.
     */
    void setFrameTime(long time);

    /**
     * Sets the overlay listener of this delegate.
     */
    void setOverlay(RenderDelegate.FrameListener delegate);

    /**
     * @return true if delegate is ready to draw.
     */
    boolean isReady();

    /**
     * Pauses rendering.
     */
    void pause();

    /**
     * Render target dimensions.
     * @param width target width
     * @param height target height
     */
    void setSize(int width, int height);

    /**
     * Returns transform matrix applied to the renderer on this particular frame.
     * @return matrix
     */
    float[] getMatrix();

    /**
     * Resize canvas.
     * @param width updated width
     * @param height updated height
     */
    void resize(int width, int height);
    /**
     * @return true if it is animating
     */
    boolean isAnimating();

    /**
     * @return the current filters of the delegate.
     */
    ProgramListener getCurrentFilters();

    /**
     * Current abstract zoom level.
     * @return zoom level
     */
    float getZoom();

    /**
     * Release resources.
     */
    void release();

    /**
     * Auto-fitting policy that would define what to do with the backgrounds.
     * @param scale policy.
     */
    void setAutoFitting(ScaleMode scale);

    /**
     * Sets the images to render.
     * @param holder image container.
     */
    void setImageBundle(RendererHolder<TweeningInfoType> holder);

    /**
     * Matches LansatorRenderer.setIntrinsicZoom, where the unit is a fraction tied to animation
     * state.
     */
    void setIntrinsicZoom(float u);

    /**
     * Matches LansatorRenderer.setOverlayCompositor and receives the same kind of queue for overlays.
     */
    void setOverlayCompositor(RenderQueue queue);

    /**
     * Takes a float factor and an exclusive flag and applies them as passed.
     */
    void setAnimating(float factor, boolean exclusive);
}
