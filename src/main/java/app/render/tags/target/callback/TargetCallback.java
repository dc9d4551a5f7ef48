/*
 * Declares a generic target that takes loading, error and final drawables, a marker, a tracker set
 * and a resource of type R, and receives start, stop and release events through
 * LifecycleCallbacks. getResource returns Object rather than R, so callers cast its result.
 */
package app.render.tags.target.callback;

import android.graphics.drawable.Drawable;

import app.render.lifecycle.LifecycleCallbacks;
import app.render.marker.RenderMarker;
import app.render.tags.target.TargetMarker;
import app.tag2d.Tag2DTrackerSet;

public interface TargetCallback<R> extends RenderMarker, LifecycleCallbacks {
    void setLoadingDrawable(
        final Drawable placeholder);

    void setErrorDrawable(
        final Drawable error);

    void setDrawable(
        final Drawable drawable);

    void setMarker(
        final TargetMarker target);

    void setTrackers(
        final Tag2DTrackerSet task);

    void setResource(
        final R resource);

    Object getResource();

    void showResource(
        final R resource);

    TargetMarker getMarker();

    void setTarget(
        int width, int height, final Object cb);
}
