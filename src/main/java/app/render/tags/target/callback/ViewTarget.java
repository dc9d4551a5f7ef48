package app.render.tags.target.callback;

import android.graphics.drawable.Drawable;

import app.lansator.control.LansatorBaseView;
import app.render.tags.target.TargetMarker;
import app.tag2d.Tag2DTrackerSet;

import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;

/**
 * The target a request loads into a lansator view: placeholders and the loaded data go to the
 * view, and the view's tag holds the request so a new load can find and clear the old one.
 */
public class ViewTarget implements TargetCallback<FyuseData> {
    public final LansatorBaseView view;
    public FyuseData resource;
    public Tag2DTrackerSet trackers;

    public ViewTarget(LansatorBaseView view) {
        this.view = view;
    }

    @Override
    public void setLoadingDrawable(Drawable placeholder) {
        setDrawable(placeholder);
    }

    @Override
    public void setErrorDrawable(Drawable error) {
        setDrawable(error);
    }

    @Override
    public void setDrawable(Drawable drawable) {
        if (view instanceof com.beltevik.sdk.viewer.ext.localfyuse.LocalLansatorView) {
            ((com.beltevik.sdk.viewer.ext.localfyuse.LocalLansatorView) view).resetPlaceHolder(drawable);
        }
    }

    @Override
    public void setMarker(TargetMarker target) {
        view.setTag(target);
    }

    @Override
    public TargetMarker getMarker() {
        Object tag = view.getTag();
        return tag instanceof TargetMarker ? (TargetMarker) tag : null;
    }

    @Override
    public void setTrackers(Tag2DTrackerSet task) {
        this.trackers = task;
    }

    @Override
    public void setResource(FyuseData resource) {
        this.resource = resource;
        showResource(resource);
    }

    @Override
    public Object getResource() {
        return resource;
    }

    @Override
    public void showResource(FyuseData resource) {
        view.setLansatorData(resource);
    }

    @Override
    public void setTarget(int width, int height, Object cb) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRelease() {
        resource = null;
    }
}
