/*
 * Extends the base lansator view with an ImageView that shows a placeholder thumbnail, plus an
 * optional progress view stacked above it. Bitmap and drawable callbacks from the base class are
 * routed into the thumbnail, onProgress drives the loading view, and hideThumbnail fades the
 * thumbnail out. setAutoFitting stores the scale mode that setThumbnail reads later, so the mode
 * in effect when a bitmap arrives decides how that bitmap is scaled.
 */
package app.lansator.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.beltevik.sdk.common.rendering.LansatorRenderer;
import app.common.IdResources;
import app.render.mode.ScaleMode;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;

/**
 * Lays a thumbnail image and an optional loading view over the base lansator view.
 */
public class ThumbnailView<RENDERCLASS extends LansatorRenderer> extends LansatorBaseView<RENDERCLASS> {
    public ImageView thumbnailView;
    public View loadingView;
    /**
     * Duration in milliseconds of both the fade-in in setThumbnail and the fade-out in
     * hideThumbnail; zero or less switches the thumbnail instantly.
     */
    public int fadeDuration = 200;
    /**
     * Null or any mode other than ZOOM_TO_FIT makes setThumbnail stretch the bitmap with FIT_XY.
     */
    public ScaleMode autoFitMode;

    public ThumbnailView(Context context) {
        super(context);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupViews(Context context, FrameLayout.LayoutParams layoutParams, AttributeSet attributeSet) {
        super.setupViews(context, layoutParams, attributeSet);

        // The thumbnail is added before the loading view, so in FrameLayout drawing order the
        // loading view sits on top of it.
        thumbnailView = new ImageView(context);
        thumbnailView.setId(IdResources.lansatorViewPlaceholder);
        thumbnailView.setLayoutParams(layoutParams);
        thumbnailView.setFocusable(false);
        addView(thumbnailView);

        // A subclass may return null from createLoadingView to run without a loading view; each
        // later use of loadingView checks for null.
        loadingView = createLoadingView(context, attributeSet);
        if (loadingView != null) {
            loadingView.setVisibility(GONE);
            addView(loadingView);
        }
    }

    @Override
    public void onBitmapSet(Bitmap bitmap) {
        super.onBitmapSet(bitmap);
        setThumbnail(bitmap);
    }

    @Override
    public void onDrawableSet(Drawable drawable) {
        super.onDrawableSet(drawable);

        // A null drawable leaves the current thumbnail untouched, but the loading view is still
        // hidden below.
        if (drawable != null) {
            thumbnailView.clearAnimation();
            // Clearing the bitmap first drops the previous image before the drawable replaces it.
            thumbnailView.setImageBitmap(null);

            thumbnailView.setImageDrawable(drawable);
        }

        if (loadingView != null) {
            loadingView.setVisibility(GONE);
        }
    }

    @Override
    public void onProgress(int filesDownloaded, int downloadProgress) {
        super.onProgress(filesDownloaded, downloadProgress);
        if (loadingView == null) {
            return;
        }

        // Progress of zero or below is ignored, 100 or more hides the view, and values from 1 to
        // 99 show it and update the bar, e.g. 40 shows a bar at 40.
        if (downloadProgress > 0) {
            if (downloadProgress >= 100) {
                loadingView.setVisibility(View.GONE);
            } else {
                if (loadingView.getVisibility() == View.GONE) {
                    loadingView.setVisibility(View.VISIBLE);
                    loadingView.bringToFront(); // make sure that the view is in front of thumbnail and always visible for the user
                }

                // LansatorProgressBar is tested before the plain ProgressBar case; any other view
                // type is only shown and hidden, never given a value.
                if (loadingView instanceof LansatorProgressBar) {
                    ((LansatorProgressBar) loadingView).setProgress(downloadProgress);
                } else if (loadingView instanceof ProgressBar) {
                    ProgressBar progressBar = (ProgressBar) loadingView;
                    progressBar.setProgress(downloadProgress);
                }
            }
        }
    }

    public View createLoadingView(Context context, AttributeSet attr) {
        // Height of 15 pixels, centred horizontally; the width is given as 0.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 15);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        final View loadingView = new LansatorProgressBar(context, attr);
        // The view carries no id.
        loadingView.setId(View.NO_ID);
        loadingView.setLayoutParams(layoutParams);
        return loadingView;
    }

    @Override
    public void hideThumbnail() {
        // Only a visible thumbnail is faded, and it is set GONE in the end action once alpha
        // reaches 0, so it stays drawn during the fade.
        if (thumbnailView.getVisibility() == View.VISIBLE) {
            thumbnailView.clearAnimation();
            if (fadeDuration > 0) {
                thumbnailView.animate()
                        .alpha(0)
                        .setDuration(fadeDuration)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                thumbnailView.setVisibility(View.GONE);
                            }
                        });
            } else {
                thumbnailView.setVisibility(View.GONE);
            }
        }
        // The base class is told only after the local fade has started or the view has been
        // hidden.
        super.hideThumbnail();
    }

    @Override
    public void setAutoFitting(ScaleMode autoFitMode) {
        super.setAutoFitting(autoFitMode);
        // Kept for setThumbnail, which reads it only when a bitmap arrives; it does not rescale a
        // thumbnail already shown.
        this.autoFitMode = autoFitMode;
    }

    @Override
    public void setLansatorData(FyuseData data) {
        super.setLansatorData(data);
    }

    @Override
    public void setLansatorPreviewData(FyuseData data) {
        super.setLansatorPreviewData(data);
    }

    public void setThumbnail(Bitmap bitmap) {
        // A null bitmap hides the thumbnail rather than clearing its image.
        if (bitmap == null) {
            thumbnailView.setVisibility(GONE);
            return;
        }
        if (thumbnailView.getVisibility() != View.VISIBLE) {
            thumbnailView.setVisibility(View.VISIBLE);
        }

        final int aspectW, aspectH;
        if (autoFitMode == ScaleMode.ZOOM_TO_FIT) {

            // The aspect ratio comes from the full lansator data first, then from the preview
            // data, and falls back to 16:9.
            if (lansatorData != null && lansatorData.magic != null) {
                // get aspect ratio of the lansator
                aspectW = lansatorData.magic.getWidth();
                aspectH = lansatorData.magic.getHeight();
            } else if (previewData != null && previewData.magic != null) {
                // get aspect ratio of the preview
                aspectW = previewData.magic.getWidth();
                aspectH = previewData.magic.getHeight();
            } else {
                // no info here yet
                aspectW = 16;
                aspectH = 9;
            }

            //scaling bitmap to the same aspect ratio
            final double aspect = 1.0 * aspectW / aspectH;
            final int widthScaler = 24;
            final int scaledWidth = widthScaler;
            // The bitmap is shrunk to 24 pixels wide at the target aspect, e.g. 16:9 gives 24 /
            // 1.777 = 13.5, truncated to 13, so a 24x13 bitmap that FIT_CENTER then enlarges with
            // filtering.
            final int scaledHeight = (int) (widthScaler / aspect);


            final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

            thumbnailView.setImageBitmap(scaledBitmap);
            thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            thumbnailView.setImageBitmap(bitmap);
            thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        thumbnailView.clearAnimation();
        if (fadeDuration > 0) {
            // Alpha starts at 0 and animates to 1, so each new thumbnail fades in over
            // fadeDuration.
            thumbnailView.setAlpha(0f);
            thumbnailView.animate()
                    .alpha(1f)
                    .setDuration(fadeDuration);
        }
    }
}
