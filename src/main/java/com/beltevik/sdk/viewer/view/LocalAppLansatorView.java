/*
 * Shows local content with a full-size ImageView placeholder layered on it: callers set a drawable
 * or bitmap, and when the content reports ready the placeholder fades to transparent over 200 ms
 * and is then removed from layout. The fadingOut flag is shared by the fade, hide and
 * end-of-animation paths so only one fade runs at a time. Touches go first to a gesture detector;
 * finished or cancelled ones it does not consume also reach the optional touch listener.
 */
package com.beltevik.sdk.viewer.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;
import app.wallpaper.loader.LocalLansatorData;
import app.lansator.control.GestureListener;
import app.lansator.control.LocalViewGestureListener;
import app.auth2.RenderCallback;

import com.beltevik.sdk.common.ext.LansatorDescriptor;
import com.beltevik.sdk.viewer.ext.localfyuse.LocalLansatorView;
import com.beltevik.sdk.viewer.tags.model.Tag2DTracker;

/**
 * Local lansator view with a full-size placeholder image drawn over the content, which fades out once
 * the content is ready.
 */
public class LocalAppLansatorView extends LocalLansatorView {

  /**
   * True from the start of a fade until its animation ends or hidePlaceHolder resets it; while
   * true, further fade requests are ignored.
   */
  public boolean fadingOut = false;

  public ImageView placeHolder;

  public FyuseData lansatorData;

  /**
   * Set only when the data passed to setLansatorData is a LocalLansatorData; other data leaves the
   * previous value in place.
   */
  public LocalLansatorData localLansatorData;

  public GestureListener touchListener;

  public interface TagProducer {

  }

  public GestureDetector gestureDetector;

  public LocalAppLansatorView(Context context) {
    this(context, null);
  }

  public LocalAppLansatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    final FrameLayout.LayoutParams layoutParams =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    // Starts GONE so it takes no space until a placeholder image is set; FIT_XY stretches the
    // image to fill the view without keeping its aspect ratio.
    placeHolder = new ImageView(getContext());
    placeHolder.setLayoutParams(layoutParams);
    placeHolder.setFocusable(false);
    placeHolder.setScaleType(ImageView.ScaleType.FIT_XY);
    placeHolder.setVisibility(View.GONE);

    addView(placeHolder);

    gestureDetector = new GestureDetector(getContext(), new LocalViewGestureListener(this));
  }

  public void setTagProducer(TagProducer tagProducer) {
  }

  @Override
  public void showDrawable(Drawable drawable) {
    super.showDrawable(drawable);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Finished or cancelled touches not consumed by the gesture detector go to the touch listener
    if (gestureDetector != null && !gestureDetector.onTouchEvent(event)) {
      if (touchListener != null && (event.getAction() == MotionEvent.ACTION_UP
          || event.getAction() == MotionEvent.ACTION_CANCEL)) {
        touchListener.handleMotion(event);
      }
    }

    // The event is always passed on to the superclass, whether or not the detector or listener
    // handled it.
    return super.dispatchTouchEvent(event);
  }

  @Override
  public RenderCallback loadTag(String lansatorPath, Tag2DTracker trackerResult) {
    return super.loadTag(lansatorPath, trackerResult);
  }

  public LocalAppLansatorView setTouchListener(GestureListener listener) {
    this.touchListener = listener;
    return this;
  }

  public ImageView getPlaceHolder() {
    return placeHolder;
  }

  public FyuseData getLansatorData() {
    return lansatorData;
  }

  public LocalLansatorData getLocalLansatorData() {
    return localLansatorData;
  }

  public LansatorDescriptor getLocalLansatorDataDescriptor() {
    // Throws NullPointerException until LocalLansatorData has been set.
    return localLansatorData.descriptor;
  }

  @Override
  public void setLansatorData(FyuseData lansatorData) {
    super.setLansatorData(lansatorData);
    this.lansatorData = lansatorData;
    if (lansatorData instanceof LocalLansatorData) {
      this.localLansatorData = (LocalLansatorData) lansatorData;
    }
  }

  public void setPlaceHolder(Drawable drawable) {
    if (drawable != null) {
      // Cancelling first stops a running fade, whose end listener would otherwise hide the
      // placeholder after it is made visible; alpha is reset because a finished or cancelled fade
      // leaves it below 1.
      placeHolder.animate().cancel();
      placeHolder.setAlpha(1.f);
      placeHolder.setVisibility(View.VISIBLE);
      placeHolder.setImageBitmap(null);
      placeHolder.setImageDrawable(drawable);
    } else {
      // A null image just hides the placeholder; any running fade is left to finish.
      placeHolder.setVisibility(View.GONE);
    }
  }

  public void setPlaceHolder(Bitmap bitmap) {
    if (bitmap != null) {
      placeHolder.animate().cancel();
      placeHolder.setAlpha(1.f);
      placeHolder.setVisibility(View.VISIBLE);
      placeHolder.setImageDrawable(null);
      placeHolder.setImageBitmap(bitmap);
    } else {
      placeHolder.setVisibility(View.GONE);
    }
  }

  @Override
  public void onContentReady() {
    super.onContentReady();
    fadeOutPlaceHolder();
  }

  public void hidePlaceHolder() {
    placeHolder.setVisibility(View.GONE);
    placeHolder.clearAnimation();
    placeHolder.animate().cancel();
    // Resetting the flag lets the next onContentReady start a fresh fade.
    fadingOut = false;
  }

  public void fadeOutPlaceHolder() {
    if (fadingOut) {
      return;
    }

    fadingOut = true;
    // Animates alpha from its current value to 0 over 200 ms; the end callback both removes the
    // placeholder from layout and clears fadingOut.
    placeHolder.clearAnimation();
    placeHolder.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        placeHolder.setVisibility(View.GONE);
        fadingOut = false;
      }
    }).start();
  }

  public boolean isPlaceHolderHidden() {
    // True for GONE or INVISIBLE; during a fade the placeholder is still VISIBLE, so this returns
    // false until the animation ends.
    return placeHolder.getVisibility() != View.VISIBLE;
  }
}
