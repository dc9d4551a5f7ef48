/*
 * Receives load callbacks and hands the loaded data to a WallpaperView as a new adapter. It also
 * forwards start and stop to the view's resume and pause. Most other callbacks are ignored.
 */
package app.render.gl.listener;

import android.graphics.drawable.Drawable;

import app.render.gl.WallpaperView;
import app.render.tags.target.TargetMarker;
import app.render.tags.target.callback.TargetCallback;
import app.request.engine.source.data.LansatorData;
import app.tag2d.Tag2DTrackerSet;
import lansator.viewer.input.LansatorDataAdapter;

/**
 * TargetCallback implementation that hands loaded data to the presenter.
 *
 */
public class PageRenderListener implements TargetCallback<LansatorData>
{
    public TargetMarker renderer;
    public WallpaperView presenter;
    public boolean dataLoaded = false;

    public PageRenderListener(WallpaperView presenter)
    {
        this.presenter = presenter;
    }

    @Override
    public void setRenderer(TargetMarker request)
    {
        this.renderer = request;
    }

    @Override
    public TargetMarker getRenderer()
    {
        return this.renderer;
    }

    @Override
    public void onLoadStarted(Drawable placeholder)
    {

    }

    @Override
    public void onLoadFailed(Drawable placeholder)
    {

    }

    @Override
    public void onDataReady(LansatorData data)
    {
        // dataLoaded lets onDataReady pass on only the first result. onDataLoaded sets an adapter
        // every time, which replaces any earlier one.
        if(!this.dataLoaded)
        {
            this.enqueueItem(data);
        }
    }

    @Override
    public void onDataLoaded(LansatorData data)
    {
        // The adapter is installed at position 0.0f, the same value enqueueItem uses.
        this.presenter.setAdapter(new LansatorDataAdapter(data), 0.0f);
        this.dataLoaded = true;
    }

    @Override
    public void onTrackerSet(Tag2DTrackerSet tagSet)
    {

    }

    @Override
    public void onLoadCleared(Drawable placeholder)
    {

    }

    @Override
    public void onSizeReady(int width, int height, Object transform)
    {

    }

    public void enqueueItem(LansatorData result)
    {
        this.presenter.setAdapter(new LansatorDataAdapter(result), 0.0f);
        this.dataLoaded = true;
    }

    @Override
    public Object getPresenter()
    {
        return this.presenter;
    }

    @Override
    public void clear()
    {

    }

    @Override
    public void onStart()
    {
        // The null checks let a listener built with a null view ignore lifecycle calls.
        if (this.presenter != null)
        {
            this.presenter.resume();
        }
    }

    @Override
    public void onStop()
    {
        if (this.presenter != null)
        {
            this.presenter.pause();
        }
    }
}
