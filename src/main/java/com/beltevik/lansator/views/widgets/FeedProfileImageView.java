/*
 * Shows a profile image for a URL. It first decodes a complete Volley cache entry off the main
 * thread; otherwise it shows a fallback and queues a ByteArrayRequest whose callbacks deliver the
 * result. With ownImage set, the saved profile file is used as the fallback and is written from
 * the cache when missing. With saveImageToBeUploaded set, cached bytes are copied to the upload
 * file, and each layout shows that file cropped to a circle. Both flags are read inside loadImage,
 * so they must be set before setImageUrl. Bitmaps are applied only on the main thread; calls from
 * other threads are logged and dropped.
 */
package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.feed2.AppLog;
import app.media.BitmapHolder;
import app.net.request.ByteArrayRequest;
import app.share.ShareResultListener;
import app.task.BitmapDecodeTask;
import app.task.BitmapScaleTask;
import app.ui.callbacks.ProfileImageCallback;
import app.ui.callbacks.RetryCallback;
import app.ui.callbacks.ThumbnailCallback;
import app.util.MediaUtils;

import com.beltevik.lansator.AppController;

import app.util.AppUtils;

import com.android.volley.Cache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This ImageView automatically loads images from the ImageCache
 * and displays them.
 */

public class FeedProfileImageView extends AppCompatImageView {

    /**
     * Compared with imageRequest's URL to spot a repeated load.
     */
    public String imageUrl;

    /**
     * Latest network request, kept so a later load can skip or cancel it.
     */
    public ByteArrayRequest imageRequest;
    public ResponseObserver responseObserver;
    /**
     * Static, so one value is shared by every instance; 0 means no placeholder.
     */
    public static int defaultImageResId; // placeholder image
    public boolean fadeInEnabled = true;
    /**
     * Holds only the most recently started scale task.
     */
    public BitmapScaleTask scaledDecodeTask = null;
    public BitmapDecodeTask decodeTask = null;
    public boolean ownImage = false;
    public boolean saveImageToBeUploaded = false;

    public FeedProfileImageView(Context context) {
        this(context, null);
    }

    public FeedProfileImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedProfileImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the default image resource ID.
     * i.e. displayed while the network call is performed.
     *
     * @param resId Resource ID of the image
     */
    public static void setDefaultImageResId(int resId) {
        // Affects every instance the next time it falls back to the default image.
        defaultImageResId = resId;
    }

    /**
     * Sets the URL of the image that is loaded.
     *
     * @param url URL of the image
     */
    public void setImageUrl(String url) {
        this.imageUrl = url;
        // For the user's own image the saved file is decoded at once while loadImage still runs
        // for the URL, so both can end up setting the bitmap.
        if (ownImage) {
            if (MediaUtils.hasProfilePhoto())
                loadOwnImageFromFile();
        }
        loadImage();
    }

    public final void loadImage() {
        // Null and empty URLs are treated alike: the image is cleared and any pending request
        // cancelled.
        if (imageUrl == null || imageUrl.isEmpty()) {
            // seems like the image url is null. Clear the image
            setImageBitmap(null);
            // Cancel any imageRequests under progress
            if (imageRequest != null && !imageRequest.isCanceled()) {
                imageRequest.cancel();
            }
            return;
        } else if (imageRequest != null && imageRequest.getUrl() != null) {
            // A pending request for the same URL is left to finish; a delivered or cancelled one
            // falls through and loads again.
            if (imageUrl.equals(imageRequest.getUrl())) {
                if (!imageRequest.isCanceled() && !imageRequest.hasHadResponseDelivered()) {
                    // The same imageRequest is still in progress
                    return;
                }
            } else if (!imageRequest.isCanceled()) {
                imageRequest.cancel();
            }
        }

        Cache cache = AppController.instance.getRequestQueue().getCache();
        Cache.Entry entry = cache.get(imageUrl);
        if (entry != null) {
            try {
                byte[] data = entry.data;
                // complete cached data ends with the JPEG end-of-image marker
                if (data.length > 0 && data[data.length - 1] == (byte) 0xD9) {
                    decodeTask = new BitmapDecodeTask(data, imageUrl, new ProfileImageCallback(FeedProfileImageView.this));
                    decodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // The copy is written from the same bytes being decoded; a write failure is
                    // only logged and the decode still proceeds.
                    if (saveImageToBeUploaded) {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(MediaUtils.getProfileUploadFile());
                            fos.write(entry.data);
                        } catch (Exception e) {
                            AppLog.logInfo("saveImageToBeUploaded_error", e.getMessage());
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    AppLog.logInfo("saveImageToBeUploaded_error", e.getMessage());
                                    AppLog.logException(e);
                                }
                            }
                        }

                    }
                    // The own profile file is written from the cache only when none exists yet.
                    // A failed write is removed, so it is not kept as the saved image.
                    if (ownImage && !MediaUtils.hasProfilePhoto()) {
                        try {
                            FileOutputStream fos = new FileOutputStream(MediaUtils.getProfileImagePath());
                            try {
                                fos.write(entry.data);
                            } finally {
                                fos.close();
                            }
                        } catch (IOException e) {
                            new File(MediaUtils.getProfileImagePath()).delete();
                        }
                    }
                    // A usable cache entry ends the method, so no network request is made.
                    return;
                } else {
                    // An empty or truncated entry is dropped, so the next load goes to the network
                    // instead of retrying it.
                    cache.remove(imageUrl);
                }

            } catch (Exception e) {
                AppLog.logException(e);
            }

            // Restores full opacity only when an entry existed but could not be used.
            if (fadeInEnabled)
                setAlpha(1f);
        }

        // The cached entry could not be used: show the default image
        // and request the image from the network

        applyDefaultImage();
        // Stored in imageRequest so the next loadImage can detect or cancel it.
        imageRequest = new ByteArrayRequest(imageUrl,
                new ThumbnailCallback(FeedProfileImageView.this),
                new RetryCallback(this));

        AppController.instance.addToRequestQueue(imageRequest);
    }

    /**
     * Fallback order: the saved own photo, then the default resource, then no image.
     */
    public void applyDefaultImage() {
        if(ownImage && MediaUtils.hasProfilePhoto()) {
            loadOwnImageFromFile();
        } else if (defaultImageResId != 0) {
            setImageResource(defaultImageResId);
        } else { // make the created view invisible.
            setImageBitmap(null);
        }

    }

    /**
     * Reads the whole saved file into a buffer sized by the file length. It decodes it on the
     * thread pool and then runs a second scale task, whose result becomes the image.
     */
    public void loadOwnImageFromFile() {
        if (MediaUtils.hasProfilePhoto()) {
            File file = new File(MediaUtils.getProfileImagePath());
            byte[] bytes = new byte[(int) file.length()];
            BufferedInputStream buf;

            try {
                buf = new BufferedInputStream(new FileInputStream(file));
                try {
                    buf.read(bytes, 0, bytes.length);
                } finally {
                    buf.close();
                }
                decodeTask = new BitmapDecodeTask(bytes, new ShareResultListener() {
                    @Override
                    public void onResult(final BitmapHolder bitmapHolder) {
                      
                        scaledDecodeTask = new BitmapScaleTask(bitmapHolder, new ShareResultListener() {
                            @Override
                            public void onResult(final BitmapHolder bitmapHolder) {
                                // A null result leaves the current image unchanged.
                                if(bitmapHolder != null)
                                {
                                    setImageBitmap(bitmapHolder.bitmap);
                                }
                            }

                            @Override
                            public void onResultMessage(final BitmapHolder res, final String message) {
                            }
                        });
                        scaledDecodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onResultMessage(final BitmapHolder res, final String message) {
                    }
                });

                decodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (FileNotFoundException e) {
                AppLog.logException(e);
            } catch (IOException e) {
                AppLog.logException(e);
            }
        }

    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    /**
     * Decodes the upload file synchronously on the calling thread and crops it to a circle whose
     * radius is half the bitmap height.
     */
    public void loadRoundedOwnImage() {
        if (MediaUtils.hasProfileUpload()) {
            BitmapFactory bitmapFactory;
            Bitmap srcBmp;
            Bitmap dstBmp;

            bitmapFactory = new BitmapFactory();
            srcBmp = bitmapFactory.decodeFile(MediaUtils.profileUploadPhoto);

            if (srcBmp != null) {
                dstBmp = AppUtils.cropToCircle(srcBmp, srcBmp.getHeight() / 2);
                setImageBitmap(dstBmp);
            }
        }
    }

    // release the bitmap when the view is detached from the window
    @Override public void onDetachedFromWindow() {
        // Runs on the main thread, so the thread check in setImageBitmap lets the clear through.
        setImageBitmap(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        // Only the main looper may change the image; other threads reach the else branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.setImageBitmap(bitmap);
        } else {
            AppLog.logWarning("FeedProfileImageView", "Called from wrong thread");
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (RuntimeException ignored) {
            // drawing errors are ignored
        }
    }

    /**
     * BitmapFactory returns null for resources it cannot decode as bitmaps, in which case the
     * image is left unchanged.
     */
    public void setImageRoundFromResource(final int resourceId) {
        Bitmap srcBmp;
        Bitmap dstBmp;

        srcBmp = BitmapFactory.decodeResource(getResources(), resourceId);

        if (srcBmp != null) {
            dstBmp = AppUtils.cropToCircle(srcBmp, srcBmp.getHeight() / 2);
            setImageBitmap(dstBmp);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Skipped in the layout editor preview, where the file helpers are not used.
        if(!isInEditMode()) {
            if(saveImageToBeUploaded) {
                if(MediaUtils.hasProfileUpload()) {
                    // Runs on every layout pass while the flag is set and the upload file exists,
                    // so the file is decoded again each time.
                    loadRoundedOwnImage();
                    invalidate();
                }
            }
        }
    }

    public void setResponseObserver(ResponseObserver observer) {
    }

    /**
     * Must be set before setImageUrl, because loadImage reads it.
     */
    public void setOwnImage(boolean ownImage) {
        this.ownImage = ownImage;
    }

    public void setSaveImageToBeUploaded(boolean saveImageToBeUploaded) {
        this.saveImageToBeUploaded = saveImageToBeUploaded;
    }

    public interface ResponseObserver {
    }
}
