package com.beltevik.sdk.viewer.ext.localfyuse;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.beltevik.sdk.common.rendering.LansatorRenderer;
import com.beltevik.sdk.viewer.tags.model.Tag2DTracker;

import app.auth2.RenderCallback;
import app.lansator.control.GestureListener;
import app.lansator.control.LansatorBaseView;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;

/**
 * The viewer's view: shows the frames of a loaded item (local or fetched) in a wrapper, moves the
 * frame with swipes and tilt, and reports load progress and readiness to its subclasses.
 */
public class LocalLansatorView extends LansatorBaseView<LansatorRenderer> {

  /** Holds the frame surface; subclasses may supply their own. */
  public static class TweeningViewWrapper extends FrameLayout {
    public TweeningViewWrapper(Context context, AttributeSet attrs) {
      super(context, attrs);
    }
  }

  public TweeningViewWrapper wrapper;
  public GestureDetector gestureDetector;
  public boolean enforceAspectRatio = true;
  public boolean rotateWithGravity = true;
  public boolean autoRotateEnabled = true;

  public LocalLansatorView(Context context) {
    this(context, null);
  }

  public LocalLansatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setupViews(Context context, FrameLayout.LayoutParams layoutParams, AttributeSet attributeSet) {
    wrapper = createWrapper(context, attributeSet);
    wrapper.setLayoutParams(layoutParams);
    addView(wrapper);
    super.setupViews(context, layoutParams, attributeSet);
    // the surface goes into the wrapper
    removeView(surface);
    wrapper.addView(surface);
  }

  protected TweeningViewWrapper createWrapper(Context context, AttributeSet attrs) {
    return new TweeningViewWrapper(context, attrs);
  }

  public void setGestureListener(GestureListener listener) {
    gestureDetector = listener == null ? null : new GestureDetector(getContext(), listener);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (touchEnabled && gestureDetector != null) {
      gestureDetector.onTouchEvent(event);
    }
    return super.dispatchTouchEvent(event) || touchEnabled && gestureDetector != null;
  }

  public void setTouchEnabled(boolean enabled) {
    touchEnabled = enabled;
  }

  public void setGyroEnabled(boolean enabled) {
    gyroEnabled = enabled;
  }

  /** Swipes move the frames only while enabled. */
  public void setInteractionEnabled(boolean enabled) {
    setTouchEnabled(enabled);
  }

  /** Tilting moves the frames only while enabled. */
  public void setPlaybackEnabled(boolean enabled) {
    setGyroEnabled(enabled);
  }

  public void setEnforceAspectRatio(boolean enforce) {
    enforceAspectRatio = enforce;
  }

  public void setRotateWithGravity(boolean rotate) {
    rotateWithGravity = rotate;
  }

  public void setAutoRotateEnabled(boolean enabled) {
    autoRotateEnabled = enabled;
  }

  public void showDrawable(Drawable drawable) {
    onDrawableSet(drawable);
  }

  /** Tags are drawn by the GL renderer over the frames; the stand-in surface draws none. */
  public RenderCallback loadTag(String lansatorPath, Tag2DTracker trackerResult) {
    return null;
  }

  @Override
  public void setLansatorData(FyuseData data) {
    super.setLansatorData(data);
    if (data != null && data.ready) {
      onLoadComplete();
      onContentReady();
    }
  }

  /** Download progress of the view's files, in percent. */
  public void setProgress(int view, int progress, Object extra) {
    onProgress(view, progress);
  }

  public void onLoadComplete() {
  }

  public void onContentReady() {
  }

  public void resetPlaceHolder(Drawable placeHolder) {
    showDrawable(placeHolder);
  }

  /** Drops the shown item, keeping the view for the next one. */
  public void reset() {
    lansatorData = null;
    previewData = null;
    display.reset();
  }

  /** Lets go of the item when the view is recycled in a list. */
  public void recycle() {
    reset();
  }
}
