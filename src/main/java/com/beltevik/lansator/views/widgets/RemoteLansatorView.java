/*
 * Adds overlay children to the viewer and lets its loading callbacks drive them. onLoadingStarted
 * cancels any fade and re-arms it. setProgress resizes the top loading bar and starts the fade
 * once progress passes 1. onLoadingFinished also starts the fade. The fadedOut flag is shared by
 * these paths, so the fade and the spinner hiding happen once per load. setPlaceHolder can show a
 * new image and the spinner again at any time.
 */
package com.beltevik.lansator.views.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.beltevik.sdk.viewer.view.LansatorView;

import unnamed.LoadingBarView;
import unnamed.StyleableAttrs;
import unnamed.ViewUtils;

/**
 * LansatorView with a placeholder image, a top loading bar and a centred spinner added as children.
 * The placeholder fades out when loading finishes or when progress passes 1.
 */
public class RemoteLansatorView extends LansatorView {

  private ImageView placeholderView;

  private LoadingBarView progressBar;

  private ProgressBar spinner;

  /**
   * This is true once the fade has started, and only onLoadingStarted sets it back. So a
   * placeholder set after a fade is shown, but it is not faded again until the next load starts.
   */
  private boolean fadedOut = false;

  /**
   * Only the XML attributes change these defaults. The context-only constructor keeps the
   * defaults: spinner shown, loading bar hidden.
   */
  private boolean showSpinner = true;

  private boolean showLoadingBar = false;

  /**
   * Constructor for this view
   *
   * @param context Context of the application
   * @param attrs AttributeSet object
   */
  public RemoteLansatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setBackgroundColor(Color.rgb(0, 0, 0));

    if (attrs != null) {
      TypedArray attributes = getContext().obtainStyledAttributes(attrs, StyleableAttrs.CustomRemoteLansatorView);
      // Indexes 0 and 1 of the styleable array hold the spinner and loading bar flags. Their
      // defaults match the field defaults, so a missing attribute changes nothing.
      showSpinner = attributes.getBoolean(0, true);
      showLoadingBar = attributes.getBoolean(1, false);
      // Recycle is called only after both reads, because the array must not be used after it is
      // recycled.
      attributes.recycle();
    }

    FrameLayout.LayoutParams lparams =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    placeholderView = new ImageView(context);
    placeholderView.setLayoutParams(lparams);
    placeholderView.setFocusable(false);
    addView(placeholderView);

    // The bar starts 0 px wide and 15 px tall. Only setProgress gives it a width.
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 15);
    lp.gravity = Gravity.CENTER_HORIZONTAL;
    progressBar = new LoadingBarView(context);
    progressBar.setLayoutParams(lp);
    addView(progressBar);
    progressBar.setVisibility(View.GONE);

    spinner = new ProgressBar(context, null, 2130772252);
    spinner.setIndeterminate(true);
    final FrameLayout.LayoutParams layoutParams =
        new FrameLayout.LayoutParams(ViewUtils.dpToPx(100f), ViewUtils.dpToPx(100f));
    layoutParams.gravity = Gravity.CENTER;
    spinner.setLayoutParams(layoutParams);
    addView(spinner);
    // The spinner's starting visibility follows the flag read above.
    spinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
  }

  /**
   * Constructor for this view.
   *
   * @param context Context of the application.
   */
  public RemoteLansatorView(final Context context) {
    // With null attrs the attribute block is skipped.
    this(context, null);
  }

  /**
   * Method for setting the placeholder image as a bitmap.
   *
   * @param placeHolder Placeholder image
   */
  public void setPlaceHolder(final Bitmap placeHolder) {
    if (placeHolder != null) {
      // Clearing the listener before cancel matters because cancelling an animator still fires
      // onAnimationEnd. That callback from an earlier fade would set the new placeholder GONE.
      placeholderView.animate().setListener(null).cancel();
      placeholderView.setAlpha(1f);
      placeholderView.setVisibility(View.VISIBLE);
      placeholderView.setImageDrawable(null);
      placeholderView.setImageBitmap(placeHolder);
      placeholderView.setScaleType(ImageView.ScaleType.FIT_XY);
    } else {
      // A null placeholder hides the view at once, without a fade. The spinner is still reset
      // below.
      placeholderView.setVisibility(View.GONE);
    }
    // The spinner is restored here because hidePlaceholder may have hidden it.
    spinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
  }

  /**
   * Method for setting the placeholder image as a drawable image.
   *
   * @param placeHolder Placeholder image
   */
  public void setPlaceHolder(final Drawable placeHolder) {
    if (placeHolder != null) {
      placeholderView.animate().setListener(null).cancel();
      placeholderView.setAlpha(1f);
      placeholderView.setVisibility(View.VISIBLE);
      placeholderView.setImageBitmap(null);
      placeholderView.setImageDrawable(placeHolder);
      placeholderView.setScaleType(ImageView.ScaleType.FIT_XY);
    } else {
      placeholderView.setVisibility(View.GONE);
    }
    spinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
  }

  private void hidePlaceholder() {
    if (!fadedOut) {
      // The alpha fades to 0 over 200 ms. The view becomes GONE only when the animation ends, so a
      // cancel that detaches the listener leaves it visible.
      placeholderView.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(final Animator animation) {
          placeholderView.setVisibility(View.GONE);
        }
      }).start();
      fadedOut = true;
      // The spinner is hidden at once, not when the fade ends.
      spinner.setVisibility(View.GONE);
    }
  }

  @Override
  public final void onLoadingFinished() {
    super.onLoadingFinished();
    hidePlaceholder();
  }

  @Override
  public final void onLoadingStarted(final Drawable d) {
    super.onLoadingStarted(d);
    // This stops a running fade without its end callback and re-arms fadedOut. Alpha is not reset
    // here; only setPlaceHolder sets it back to 1.
    placeholderView.clearAnimation();
    placeholderView.animate().setListener(null).cancel();
    fadedOut = false;
  }

  /**
   * Method showing the progress bar
   *
   * @param p The progress amount.
   */
  @Override public void setProgress(int frameNumber, int p, Object obj) {
    // A progress of 0 or 1 keeps the placeholder. A progress of 2 or more starts the fade.
    if (p > 1) {
      hidePlaceholder();
    }
    if (showLoadingBar) {
      // A value of 0 or below leaves the bar as it is. A value of 100 or more hides it. Values
      // from 1 to 99 size it as a share of the parent's width.
      if (p > 0) {
        if (p >= 100) {
          progressBar.setVisibility(View.GONE);
        } else {
          progressBar.getLayoutParams().width = ((View) progressBar.getParent()).getWidth();
          ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
          // The width is the parent's width times p/100, cut to an int. For example, a parent 1080
          // px wide with p = 25 gives a bar 270 px wide.
          progressBar.getLayoutParams().width = (int) (((View) progressBar.getParent()).getWidth() * (p / 100f));
          // setLayoutParams requests a new layout, so the changed width takes effect.
          progressBar.setLayoutParams(lp);
          progressBar.postInvalidate();
          progressBar.setVisibility(View.VISIBLE);
        }
      }
    }
  }
}
