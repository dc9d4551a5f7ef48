package app.lansator.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.beltevik.sdk.common.rendering.LansatorRenderer;
import com.beltevik.sdk.viewer.internal.view.tweening.NoTweeningMode;

import app.common.GestureDetector2;
import app.render.mode.ScaleMode;
import lansator.viewer.input.LansatorDataAdapter;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;

/**
 * Base of the views that show a lansator: holds its data and hands it to its display control,
 * which turns swipes on the surface and device tilt into the frame the renderer shows.
 */
public class LansatorBaseView<RENDERCLASS extends LansatorRenderer> extends FrameLayout {

    /** A display listener that may take a scroll before the display control moves the frames. */
    public interface ScrollHandler extends LansatorDisplayControl.DisplayListener {
        boolean handleScroll(float x, float y, MotionEvent source, MotionEvent child, GestureDetector2.GestureState state);
    }

    /** Display callback that has the view refresh itself on its own thread. */
    public static class Refresher implements LansatorDisplayControl.DisplayCallback {
        public final LansatorBaseView outer;

        public Refresher(LansatorBaseView view) {
            outer = view;
        }

        public void sendMessage() {
            outer.post(new ProxyRunnable(this));
        }
    }

    /** Applies the view's data again on the view's thread. */
    public static class DataApplier {
        public final LansatorBaseView outer;

        public DataApplier(LansatorBaseView view) {
            outer = view;
        }
    }

    public FyuseData lansatorData;
    public FyuseData previewData;
    public FrameSurface surface;
    public LansatorRenderView<LansatorRenderer> display;
    public ScaleMode scaleMode;
    public boolean touchEnabled = true;
    public boolean gyroEnabled = true;
    public int downloadProgress;
    /** The renderer drawing the frames, when the view has one. */
    public RENDERCLASS renderer;

    public LansatorBaseView(Context context) {
        this(context, null);
    }

    public LansatorBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT), attrs);
        display = new LansatorRenderView<LansatorRenderer>(context, (delegate, observer) -> {
            surface.observer = observer;
            surface.setDelegate(delegate);
            return surface;
        }, new NoTweeningMode(), new Refresher(this));
    }

    public void setupViews(Context context, FrameLayout.LayoutParams layoutParams, AttributeSet attributeSet) {
        surface = new FrameSurface(context);
        surface.setLayoutParams(layoutParams);
        addView(surface);
    }

    public void setLansatorData(FyuseData data) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            lansatorData = data;
            post(new DataRunnable(new DataApplier(this)));
            return;
        }
        lansatorData = data;
        surface.data = data;
        if (data != null && data.ready) {
            // the display control reads the capture's magic (its frame range and swipe direction)
            if (data.magic != null) {
                // swipes are taken while swipeEnabled; the tilt sensor is listened to while touchEnabled
                display.swipeEnabled = touchEnabled;
                display.touchEnabled = gyroEnabled;
                display.setAdapter(new LansatorDataAdapter(data), -1.0f);
                display.start();
            }
            hideThumbnail();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (display.lansatorAdapter != null) {
            display.start();
        }
    }

    /** The display's input thread and sensor listener run only while the view is shown. */
    @Override
    protected void onDetachedFromWindow() {
        if (display.isRunning()) {
            display.pause();
        }
        super.onDetachedFromWindow();
    }

    /** Lays the view out again, e.g. when a list item's data changed. */
    public void refresh() {
        requestLayout();
        invalidate();
    }

    public void setLansatorPreviewData(FyuseData data) {
        previewData = data;
    }

    public void onBitmapSet(Bitmap bitmap) {
    }

    public void onDrawableSet(Drawable drawable) {
    }

    public void onProgress(int filesDownloaded, int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void hideThumbnail() {
    }

    public void setAutoFitting(ScaleMode autoFitMode) {
        this.scaleMode = autoFitMode;
    }

    public RENDERCLASS getRenderer() {
        return renderer;
    }

    /** Asks the renderer, if any, to draw again (e.g. after its filters changed). */
    public void requestRender() {
        if (renderer != null) {
            renderer.requestRender();
        }
    }
}
