package app.lansator.control;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import app.auth2.RenderCallback;
import app.cache.RendererHolder;
import app.render.mode.ScaleMode;
import app.render.queue.RenderQueue;
import app.settings2.Preferences;

import com.beltevik.sdk.common.rendering.LansatorRenderer;
import com.beltevik.sdk.common.rendering.RenderDelegate;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;

/**
 * Stand-in for the GL renderer and its surface the viewer draws its frames on (the native vislib
 * renderer with the decoded slice videos, which cannot run on the JVM host): it keeps the frame and
 * slice file of the image bundle it was handed last and shows one solid colour, dark grey before
 * the first frame and blue after. Size changes are told to the observer as the GL surface does.
 */
public class FrameSurface extends View implements LansatorRenderer {
    public int shownFrame = -1;
    public File shownSlice;
    /** The item whose frames are shown. */
    public FyuseData data;
    public LansatorRenderer.Observer observer;
    public RenderDelegate delegate;
    public boolean renderEnabled = true;
    public boolean running;

    public FrameSurface(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void showFrame(int frame, File slice) {
        shownFrame = frame;
        shownSlice = slice;
        setBackgroundColor(Color.BLUE);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (observer != null) {
            observer.onSizeChanged(w, h);
        }
    }

    @Override
    public void setImageBundle(RendererHolder images) {
        if (images == null) {
            return;
        }
        if (renderEnabled && images.tweeningInfo != null) {
            int frame = Math.round(images.tweeningInfo.getProgress());
            post(() -> showFrame(frame, data == null ? null : data.getSliceFile(frame)));
        }
        try {
            images.close();
        } catch (IOException ignored) {
        }
    }

    @Override public void rotate(float x, float y) { }
    @Override public void rotateByAngles(float xDegrees, float yDegrees, float fraction) { }
    @Override public void animate(float degree, boolean animate) { }
    @Override public void resize(int width, int height) { }
    @Override public void setFilters(List<Preferences> filters) { }
    @Override public void setTransform(RenderCallback transformation) { }
    @Override public boolean isReady() { return true; }
    @Override public void pause() { running = false; }
    @Override public void resume() { running = true; }
    @Override public void start() { running = true; }
    @Override public void onDestroy() { running = false; }
    @Override public long requestFrame() { postInvalidate(); return shownFrame; }
    @Override public void requestRender() { postInvalidate(); }
    @Override public View getView() { return this; }
    @Override public void setAutoFitting(ScaleMode scale) { }
    @Override public void setDelegate(RenderDelegate renderDelegate) { delegate = renderDelegate; }
    @Override public void setOverlayCompositor(RenderQueue queue) { }
    @Override public void setRenderEnabled(boolean enable) { renderEnabled = enable; }
    @Override public void setIntrinsicZoom(float unit) { }
}
