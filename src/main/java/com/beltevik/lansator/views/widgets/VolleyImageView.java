/*
 * Loads an image by URL into this view. It first looks in the shared request queue's cache and
 * decodes a usable entry off the main thread. Otherwise it queues a network request whose
 * listeners wrap this view. setImageBitmap records which URL is shown in loadedUrl, and
 * setImageUrl uses it to skip a URL already on screen. Clearing the bitmap, which detaching from
 * the window also does, makes the same URL load again. imageRequest and decodeTask track the
 * newest work. A superseded request is only flagged canceled, and a superseded decode is detached
 * from its listener and cancelled.
 */
package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.beltevik.lansator.AppController;

import java.util.concurrent.RejectedExecutionException;

import unnamed.AppLog;
import unnamed.BitmapDecodeTask;
import unnamed.BlurTask;
import unnamed.CacheEntry;
import unnamed.DecodeListener;
import unnamed.ImageErrorListener;
import unnamed.ImageResponse;
import unnamed.ImageResponseListener;
import unnamed.ImageResponseObserver;
import unnamed.RequestCache;
import unnamed.UrlImageRequest;

public class VolleyImageView extends ImageView {

  /**
   * This holds the last URL given to setImageUrl. It is stored even when that call returns early.
   */
  private String imageUrl;

  private int defaultImageResId = 2130837774;

  public boolean useAlphaFade = false;

  private ImageResponseObserver responseObserver;

  private UrlImageRequest imageRequest;

  private boolean loaded = false;

  private boolean showDefaultImage = false;

  private boolean updatesDisabled = false;

  /**
   * Each new cache decode replaces this one. The old task's listener is cleared first, so it has
   * nothing to report to.
   */
  private BitmapDecodeTask decodeTask = null;

  private BlurTask blurTask;

  private ImageView imageView = this;

  public void setResponseObserver(ImageResponseObserver responseObserver) {
    this.responseObserver = responseObserver;
  }

  public VolleyImageView(Context context) {
    this(context, null);
  }

  public VolleyImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private BitmapDecodeTask pendingTask = null;

  public VolleyImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Sets URL of the image that should be loaded into this view.
   *
   * @param url The URL that should be loaded into this ImageView.
   */
  public void setImageUrl(String url) {

    imageUrl = url;

    // The method returns early for a null URL, for the URL already shown, or when updates are
    // turned off.
    if (this.imageUrl == null || this.imageUrl.equals(loadedUrl) || updatesDisabled) {
      return;
    }

    // The URL has potentially changed. See if we need to load it.
    if (showDefaultImage) {
      if (defaultImageResId != 0) {
        setImageResource(defaultImageResId);
      }
      setColorFilter(0x99000000, PorterDuff.Mode.DARKEN);
    }

    // An empty URL clears the image and flags any in-flight request canceled, without loading
    // anything.
    if (imageUrl.isEmpty()) {
      if (useAlphaFade) {
        setAlpha(1.0f);
      }
      setImageBitmap(null);
      if (imageRequest != null && !imageRequest.canceled) {
        imageRequest.canceled = true;
      }
      return;
    }

    if (imageRequest != null && imageRequest.url != null) {
      // If the same URL is still in flight, that request is kept and no duplicate is queued.
      if (imageUrl.equals(imageRequest.url) && !imageRequest.finished) {
        return;
      }
      if (!imageRequest.canceled) {
        imageRequest.canceled = true;
      }
    }

    RequestCache cache = AppController.getInstance().getRequestQueue().cache;
    CacheEntry entry = cache.get(imageUrl);
    if (entry != null) {
      try {
        if (decodeTask != null) {
          decodeTask.listener = null;
          decodeTask.cancel(true);
        }

        // Only decode cached data whose last byte is the JPEG end-of-image marker.
        if (entry.data.length > 0 && entry.data[entry.data.length - 1] == (byte) 0xD9) {
          if (!showDefaultImage && useAlphaFade) {
            // The view is dimmed while loading only when no default image is shown. The alpha is
            // 0.2 for a cache decode and 0.1 for a network load.
            setAlpha(0.2f);
          }
          decodeTask = new BitmapDecodeTask(entry.data, imageUrl, new DecodeListener(this));
          // Using the thread pool executor lets decodes from several views run in parallel instead
          // of one after another on AsyncTask's default serial executor.
          decodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new byte[][] {});
          return;
        } else {
          // An entry that fails the check is evicted, and loading falls through to the network
          // request below.
          cache.remove(imageUrl);
        }
      } catch (Exception e) {
        // Any exception here is logged, and the URL is then requested over the network.
        AppLog.logException(e);
      }
    }

    if (!showDefaultImage && useAlphaFade) {
      setAlpha(0.1f);
    }
    imageRequest = new UrlImageRequest(imageUrl, new ImageResponseListener(this), new ImageErrorListener(this));
    AppController.getInstance().addToRequestQueue(imageRequest);
  }

  /**
   * Sets the default image resource ID to be used for this view.
   */
  public void setDefaultImageResId(int defaultImage) {
    defaultImageResId = defaultImage;
  }

  /**
   * Currently ignored.
   */
  public void setErrorImageResId(int errorImage) {
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Clearing the bitmap also resets loadedUrl, so setting the same URL after reattaching loads
    // it again.
    setImageBitmap(null);
    loaded = false;
    super.onDetachedFromWindow();
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
  }

  @Override
  public void setImageBitmap(Bitmap bitmap) {
    // A null bitmap clears loadedUrl, so the next setImageUrl with the same non-empty URL is not
    // skipped. A background colour from resources fills the empty view.
    if (bitmap == null) {
      loaded = false;
      loadedUrl = "";
      setBackgroundColor(getResources().getColor(2131624035));
    } else {
      // A non-null bitmap is recorded as showing the current imageUrl, and the background is
      // removed.
      loadedUrl = imageUrl;
      setBackground(null);
    }
    super.setImageBitmap(bitmap);
  }

  private String loadedUrl = "";

  public void setImageBitmapWithBlur(Bitmap bitmap) {
    // Each call creates a new BlurTask aimed at this view. An earlier task is not cancelled.
    blurTask = new BlurTask(imageView);
    try {
      blurTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
    } catch (RejectedExecutionException e) {
      AppLog.logException(e);
    }
  }

  public void setImage(ImageResponse response) {
    // Only a non-null bitmap replaces the image. A null one leaves the view as it is and logs a
    // trace.
    if (response.bitmap != null) {
      setImageBitmap(response.bitmap);
    } else {
      AppLog.e("VolleyImageView", "reached code that should not be reached");
      AppLog.logException(new Throwable());
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    try {
      super.onDraw(canvas);
    } catch (RuntimeException e) {
      // Drawing errors are ignored.
    }
  }
}
