package app.lansator.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.beltevik.sdk.common.rendering.LansatorRenderer;

import app.render.mode.ScaleMode;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;

/**
 * Base of the views that show a lansator: holds its data and the frame shown, turns horizontal
 * swipes and device tilt into a frame index and hands that frame to the surface.
 */
public class LansatorBaseView<RENDERCLASS extends LansatorRenderer> extends FrameLayout {

    /** Frames moved by a swipe across the whole width of the view. */
    public static final float FRAMES_PER_WIDTH = 1.0f;
    /** Frames moved per radian/s of rotation around the vertical axis, per gyro sample. */
    public static final float FRAMES_PER_GYRO = 0.5f;

    public FyuseData lansatorData;
    public FyuseData previewData;
    public FrameSurface surface;
    public GestureDetector swipeDetector;
    public ScaleMode scaleMode;
    public boolean touchEnabled = true;
    public boolean gyroEnabled = true;
    public int downloadProgress;
    /** Frame position including the part of a frame a swipe has not yet moved. */
    public float framePosition;
    /** The renderer drawing the frames, when the view has one. */
    public RENDERCLASS renderer;

    public LansatorBaseView(Context context) {
        this(context, null);
    }

    public LansatorBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT), attrs);
        swipeDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                onSwipe(distanceX, distanceY);
                return true;
            }
        });
    }

    public void setupViews(Context context, FrameLayout.LayoutParams layoutParams, AttributeSet attributeSet) {
        surface = new FrameSurface(context);
        surface.setLayoutParams(layoutParams);
        addView(surface);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return super.onTouchEvent(event);
        }
        swipeDetector.onTouchEvent(event);
        super.onTouchEvent(event);
        return true;
    }

    /** distanceX as GestureDetector gives it: positive when the finger moves left. */
    public void onSwipe(float distanceX, float distanceY) {
        if (lansatorData == null || getWidth() == 0) {
            return;
        }
        moveFrames(-distanceX / getWidth() * FRAMES_PER_WIDTH * lansatorData.getFrameCount());
    }

    /** Rotation rate around the device's vertical axis from the gyroscope, radians per second. */
    public void onTilt(float rateY) {
        if (gyroEnabled && lansatorData != null) {
            moveFrames(rateY * FRAMES_PER_GYRO);
        }
    }

    public void moveFrames(float frames) {
        int count = lansatorData.getFrameCount();
        framePosition = Math.max(0, Math.min(count - 1, framePosition + frames));
        showFrame(Math.round(framePosition));
    }

    public int getCurrentFrame() {
        return lansatorData == null ? -1 : lansatorData.currentFrame;
    }

    public void showFrame(int frame) {
        if (lansatorData == null || !lansatorData.ready) {
            return;
        }
        lansatorData.currentFrame = frame;
        surface.showFrame(frame, lansatorData.getSliceFile(frame));
    }

    public void setLansatorData(FyuseData data) {
        lansatorData = data;
        if (data != null && data.ready) {
            framePosition = data.currentFrame;
            showFrame(data.currentFrame);
            hideThumbnail();
        }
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
