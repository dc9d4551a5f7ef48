/*
 * Builds its overlay children in the constructor on a black background. When attributes are given,
 * it reads spinnerEnabled and showProgressBar from the CustomRemoteLansatorView styleable.
 * setPlaceHolder restores a fully opaque placeholder and cancels any fade. The fade itself is
 * guarded by the animating flag, which only resetPlaceHolder clears, so a placeholder set later
 * does not fade again until resetPlaceHolder runs. setProgress drives both the fade and the width
 * of the accent-coloured bar, and createWrapper supplies a TweeningViewWrapper.
 */
package com.beltevik.sdk.viewer.view;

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

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.core.content.ContextCompat;

import com.beltevik.lansator.R;

import app.util.ViewUtils;

/**
 * Adds remote-load UI on top of LocalAppLansatorView: a full-size placeholder image, a 4dp progress
 * bar and a centred spinner. The placeholder fades out once on load completion or on progress
 * above 1.
 */
public class RemoteAppLansatorView extends LocalAppLansatorView {
    public ImageView placeHolderView;
    public SimpleProgressBar progressBar;
    public ProgressBar spinner;
    /**
     * Set by the first fade and cleared only in resetPlaceHolder.
     */
    private boolean animating = false;
    public boolean spinnerEnabled = true;
    public boolean showProgressBar = false;

    public RemoteAppLansatorView(Context context) {
        this(context, null);
    }

    public RemoteAppLansatorView(Context context, AttributeSet attributes) {
        super(context, attributes);

        this.setBackgroundColor(Color.rgb(0, 0, 0));

        if (attributes != null) {
            TypedArray a = this.getContext().obtainStyledAttributes(attributes, R.styleable.CustomRemoteLansatorView);

            // Both values are read by position in the styleable array, with defaults of true and
            // false.
            this.spinnerEnabled = a.getBoolean(0, true);
            this.showProgressBar = a.getBoolean(1, false);
        	a.recycle();
        }

        FrameLayout.LayoutParams placeHolderLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        this.placeHolderView = new ImageView(context);
        this.placeHolderView.setLayoutParams(placeHolderLayoutParams);
        this.placeHolderView.setFocusable(false);
        this.placeHolderView.setScaleType(ImageView.ScaleType.FIT_XY);

        // Order of addView sets drawing order: the placeholder, then the bar, then the spinner on
        // top, all after any children the superclass constructor added.
        this.addView(this.placeHolderView);

        // The width starts at 0, and setProgress sizes it from the parent's width.
        FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(0, ViewUtils.dpToPx(4f));
        progressBarLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        this.progressBar = new SimpleProgressBar(context);
        this.progressBar.setLayoutParams(progressBarLayoutParams);
        this.addView(this.progressBar);
        this.progressBar.setVisibility(GONE);

        this.spinner = new ProgressBar(context, null, R.attr.lansator_spinner_style);
        this.spinner.setIndeterminate(true);

        final int SPINNER_SIZE = ViewUtils.dpToPx(100f);
        FrameLayout.LayoutParams spinnerLayoutParams = new FrameLayout.LayoutParams(SPINNER_SIZE, SPINNER_SIZE);
        spinnerLayoutParams.gravity = Gravity.CENTER;
        this.spinner.setLayoutParams(spinnerLayoutParams);
        this.addView(this.spinner);
        this.spinner.setVisibility(this.spinnerEnabled ? VISIBLE : GONE);
    }

    public void setPlaceHolder(Bitmap placeHolder) {

        if (placeHolder != null) {
            // Removing the listener before cancel stops the cancelled fade's end callback from
            // hiding the placeholder shown here.
            this.placeHolderView.animate().setListener(null).cancel();
            this.placeHolderView.setAlpha(1.0f);
            this.placeHolderView.setVisibility(VISIBLE);
            this.placeHolderView.setImageDrawable(null);
            this.placeHolderView.setImageBitmap(placeHolder);
            this.placeHolderView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else
            this.placeHolderView.setVisibility(GONE);

        // Brings the spinner back when it is enabled, even after a fade has hidden it.
        this.spinner.setVisibility(this.spinnerEnabled ? VISIBLE : GONE);
    }

    public void setPlaceHolder(Drawable placeHolder) {
        
        if (placeHolder != null) {
            this.placeHolderView.animate().setListener(null).cancel();
            this.placeHolderView.setAlpha(1.0f);
            this.placeHolderView.setVisibility(VISIBLE);
            this.placeHolderView.setImageBitmap(null);
            this.placeHolderView.setImageDrawable(placeHolder);
            this.placeHolderView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else
            this.placeHolderView.setVisibility(GONE);

        this.spinner.setVisibility(this.spinnerEnabled ? VISIBLE : GONE);
    }

    private void fadePlaceHolder() {
        if (!this.animating) {
            // Fades to alpha 0 over 200 ms, after which the end listener removes the view from
            // layout.
            this.placeHolderView.animate().alpha(0.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    placeHolderView.setVisibility(GONE);
                }
            }).start();
            // Setting the flag means repeated progress updates above 1 start no new animation.
            this.animating = true;
            this.spinner.setVisibility(GONE);
        }
    }

    @Override
    public final void onLoadComplete() {
        super.onLoadComplete();
        this.fadePlaceHolder();
    }

    @Override
    public final void resetPlaceHolder(Drawable placeHolder) {
        // As in setPlaceHolder, the listener is dropped first so the cancelled fade cannot set the
        // placeholder to GONE.
        this.placeHolderView.animate().setListener(null).cancel();
        super.resetPlaceHolder(placeHolder);
        this.placeHolderView.clearAnimation();
        // Clearing the flag lets the next load completion or progress above 1 fade the placeholder
        // again.
        animating = false;
    }

    @Override
    protected final TweeningViewWrapper createWrapper(Context context, AttributeSet attrs) {
        return new TweeningViewWrapper(context, attrs);
    }

    @Override
    public void setProgress(int view, int progress, Object extra) {

        // Progress 1 or less leaves the placeholder alone, while 2 starts the fade even when the
        // bar is disabled.
        if(progress > 1){
            this.fadePlaceHolder();
        }

        if (!this.showProgressBar) {
            return;
        }

        // Progress at 0 or below leaves the bar untouched, and progress at 100 or above hides it.
        if (progress <= 0) {
            return;
        }

        if (progress >= 100) {
            this.progressBar.setVisibility(GONE);
            return;
        }

        final SimpleProgressBar progressBar = this.progressBar;

        ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
        layoutParams.width = ((View)progressBar.getParent()).getWidth();

        layoutParams = progressBar.getLayoutParams();
        // The bar's width is a share of the parent's width. With a 1080 px parent at progress 25
        // it is 270 px, and dividing by 100f avoids integer division to 0.
        layoutParams.width = (int)(((View)progressBar.getParent()).getWidth() * (progress / 100f));
        progressBar.setLayoutParams(layoutParams);
        progressBar.postInvalidate();
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * A plain view filled with the accent colour, whose width is the only sign of progress.
     */
    public static final class SimpleProgressBar extends View {
        public SimpleProgressBar(Context context) {
            super(context);
            this.setBackgroundColor(ContextCompat.getColor(context, R.integer.lansator_accent_color));
        }
    }
}
