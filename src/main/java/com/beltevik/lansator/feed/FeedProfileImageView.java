package com.beltevik.lansator.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.Cache.Entry;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.LansatorImage;
import com.beltevik.lansator.IOHelper;
import com.beltevik.lansator.helpers.RoundImageHelper;
import com.beltevik.lansator.volley.ThumbRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An ImageView that shows a rounded profile picture for a URL. It tries the request cache first,
 * then downloads, and can also keep the user's own picture and a pending upload image on disk.
 */
public class FeedProfileImageView extends ImageView {
    private static final int FADE_SPEED_WHEN_READ_FROM_CACHE = 100;
    private static final int FADE_SPEED_WHEN_FINISHED_DOWNLOADING = 400;

    // ================================================================================/
    // Statics
    // =================================================================================/

    private static final boolean VERBOSE = false;

    /**
     * Default image (if any) that will be used when no image is set, no cached image is found and
     * an image cannot be downloaded.
     */
    static int mDefaultImageId;

    /**
     * Holds the url for the most recent network request.
     */
    String mUrl;

    /**
     * Determines whether the alpha is reset on images looked up in the cache
     */
    private boolean canFade = true;

    /**
     * These fields hold only the most recently started tasks. Earlier tasks are not cancelled and
     * keep running, and only the URL checks in their callbacks stop them from showing stale
     * images.
     */
    RoundBitmapTask roundBitmapTask = null;
    DecodeByteArrayTask decodeCachedImageTask = null;

    private ThumbRequest thumbRequest;

    /**
     * The way it works is that it sets the value to true when the image should
     * be of the user
     */
    boolean isOwnImage = false;

    private boolean isImageSet = false;

    /**
     * onSuccess fires after a usable cache entry or a decoded download. onError fires only when
     * reading the cache entry throws, not on a network error.
     */
    ResponseObserver mObserver;

    boolean saveImageToBeUploaded = false;

    /**
     * Interface used respond to whether an action was successful or not
     */
    public interface ResponseObserver {

        public void onError();

        public void onSuccess();

    }

    // ================================================================================/
    // Constructors
    // =================================================================================/

    public FeedProfileImageView(final Context context) {
        this(context, null);
    }

    public FeedProfileImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedProfileImageView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);

    }

    // ================================================================================/
    // Methods
    // =================================================================================/

    /**
     * Convenience method to tell whether the current thread is the UI thread.
     * 
     * @return True if the current thread is the UI thread.
     */
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Load the image at mUrl if an appropriate image can't already be loaded.
     * 
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    private void loadImageIfNecessary(final boolean isInLayoutPass) {

        // An empty or null URL means the view is being reused with nothing to show. The image is
        // cleared and any pending download is cancelled.
        if (mUrl == null || mUrl.isEmpty()) {
            // If this is the case, this ImageView has been cleaned up for reuse were the URL is
            // empty
            // cancel any outstanding requests. If there is none, these functions will simply do
            // nothing.
            setImageBitmap(null);
            if (thumbRequest != null && !thumbRequest.isCanceled()) {
                thumbRequest.cancel();
            }
        } else {
            // if the URL to be loaded in this view is different from
            // the URL that was used for the previous request, then
            // cancel the previous request and nullify the request structure.
            if (thumbRequest != null && thumbRequest.getOriginUrl() != null) {
                // A request still in flight for the same URL is left alone, so repeated calls
                // don't queue duplicate downloads. A request that was cancelled or already
                // delivered falls through, and the image is loaded again.
                if (mUrl.equals(thumbRequest.getOriginUrl())) {
                    // if the request is from the same URL, return.
                    if (!thumbRequest.isCanceled() && !thumbRequest.hasHadResponseDelivered()) {
                        return;
                    }
                } else {
                    // If there is a pre-existing request, cancel it if it's fetching a different
                    // URL.
                    if (!thumbRequest.isCanceled()) {
                        thumbRequest.cancel();
                    }
                }
            }

            final Cache vCache = AppController.getInstance().getRequestQueue().d();
            Entry vEntry = vCache.a(mUrl);

            if (vEntry != null) {
                try {
                    // a complete JPEG ends with the EOI marker 0xFFD9
                    if (vEntry.a.length > 0
                            && vEntry.a[vEntry.a.length - 1] == (byte) 0xD9) {
                        final byte[] vData = vEntry.a;
                        decodeCachedImageTask = new DecodeByteArrayTask(vData, mUrl,
                                new LansatorImageListener() {

                                    @Override
                                    public void onResult(LansatorImage image) {

                                        roundBitmapTask = new RoundBitmapTask(image, mUrl,
                                                new LansatorImageListener() {

                                                    @Override
                                                    public void onResult(LansatorImage newImage) {
                                                        setImageBitmap(newImage.bitmapImage());
                                                    }

                                                    @Override
                                                    public void onResult(LansatorImage newImage,
                                                            String forUrl) {
                                                        // The view may have been given a new URL while the
                                                        // rounding ran. A result for an older URL is dropped
                                                        // so it can't overwrite the current image.
                                                        if (mUrl != null && mUrl.equals(forUrl)) {
                                                            onResult(newImage);
                                                        }
                                                    }
                                                });

                                        roundBitmapTask.executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                    }

                                    @Override
                                    /**
                                     * If the response is from the URL for which
                                     * this view is currently
                                     * fetching a resource
                                     */
                                    public void onResult(LansatorImage result, String url) {
                                        // The same stale-result check as the rounding callback,
                                        // applied one step earlier after decoding.
                                        if (mUrl != null && mUrl.equals(url)) {
                                            onResult(result);
                                        }
                                    }
                                });
                        // run it on a background thread so it does not block the UI thread
                        decodeCachedImageTask.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, new byte[0][0]);

                        // The cache path writes the stored bytes unchanged, while the network path
                        // re-encodes the decoded bitmap as JPEG.
                        if (saveImageToBeUploaded) {
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(
                                        IOHelper.getUploadProfileImage());
                                out.write(vEntry.a);
                            } catch (Exception e) {
                                DLog.i("saveImageToBeUploaded_error", e.getMessage());
                            } finally {
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    DLog.i("saveImageToBeUploaded_error",
                                            e.getMessage());
                                    DLog.printErrorWithStackTrace(e);
                                }
                            }
                        }

                        if (isOwnImage) {
                            /**
                             * Saving the good image
                             */
                            if (!IOHelper.isProfileImageSaved()) {
                                FileOutputStream vFOS = null;
                                try {
                                    // The own profile image is written only once. Later loads skip
                                    // this as long as a saved image exists, and a failed write is
                                    // removed so it is not kept as the saved image.
                                    vFOS = new FileOutputStream(
                                            IOHelper.getProfileImagePath());
                                    vFOS.write(vEntry.a);
                                    vFOS.close();
                                    vFOS = null;
                                } catch (IOException e) {
                                    DLog.printErrorWithStackTrace(e);
                                    if (vFOS != null) {
                                        try {
                                            vFOS.close();
                                        } catch (IOException closeError) {
                                            DLog.printErrorWithStackTrace(closeError);
                                        }
                                    }
                                    new File(IOHelper.getProfileImagePath()).delete();
                                }
                            }

                        }

                        /**
                         * notifying the ReponseObserver
                         */
                        if (mObserver != null) {
                            mObserver.onSuccess();
                        }
                        /**
                         * returning because we have the image
                         */
                        return;
                    } else {
                        // If invalid, remove it from cache.
                        vCache.b(mUrl);
                    }
                } catch (final Exception e) {
                    // Anything thrown while reading the cache entry reports onError and then falls
                    // through to the network download. An observer can therefore get onError
                    // followed later by onSuccess.
                    DLog.printErrorWithStackTrace(e);
                    /**
                     * notifying error
                     */
                    if (mObserver != null) {
                        mObserver.onError();
                    }
                }

                // This is reached only when an entry existed but was not used, so the alpha reset
                // never applies to images actually shown from the cache.
                if (canFade) {
                    setAlpha(1f);
                }
            }

            // Everything below this line is considered for async download

            // Load the default image if possible
            setDefaultImageOrNull();

            // The request is kept in a field so the next call can compare its origin URL and
            // cancel or reuse it.
            thumbRequest = new ThumbRequest(mUrl, new Listener<byte[]>() {

                @Override
                public void onResponse(byte[] response) {
                    // The decode task field is overwritten here, so it always refers to the latest
                    // decode, whether from the cache or the network.
                    decodeCachedImageTask = new DecodeByteArrayTask(response, mUrl,
                            new LansatorImageListener() {

                                @Override
                                public void onResult(LansatorImage image) {
                                    if (image != null) {
                                        roundBitmapTask = new RoundBitmapTask(image, mUrl,
                                                new LansatorImageListener() {

                                                    @Override
                                                    public void onResult(LansatorImage image) {
                                                        if (image != null && image.bitmapImage() != null) {
                                                            setImageBitmap(image.bitmapImage());
                                                        }
                                                    }

                                                    @Override
                                                    public void onResult(LansatorImage image, String url) {
                                                        if (mUrl != null && mUrl.equals(url) && image != null) {
                                                            onResult(image);
                                                        }
                                                    }

                                                });

                                        // The rounding runs in the background, and the bitmap is
                                        // saved below without waiting for it to finish.
                                        roundBitmapTask.executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                        /**
                                         * Save this image as the user's profile image
                                         */
                                        if (isOwnImage && !IOHelper.isProfileImageSaved()) {
                                            // The decoded bitmap is re-encoded as JPEG at quality
                                            // 100, not the bytes that were received.
                                            FileOutputStream out = null;
                                            try {
                                                out = new FileOutputStream(
                                                        IOHelper.getProfileImage());
                                                image.bitmapImage().compress(
                                                        Bitmap.CompressFormat.JPEG, 100, out);
                                            } catch (Exception e) {
                                                DLog.printErrorWithStackTrace(e);
                                            } finally {
                                                try {
                                                    if (out != null) {
                                                        out.close();
                                                    }
                                                } catch (IOException e) {
                                                    DLog.printErrorWithStackTrace(e);
                                                }
                                            }
                                        }

                                        /**
                                         * Save this image as the image to be uploaded
                                         */
                                        if (saveImageToBeUploaded) {
                                            DLog.i("saveImageToBeUploaded", "true");
                                            FileOutputStream out = null;
                                            try {
                                                out = new FileOutputStream(
                                                        IOHelper.getUploadProfileImage());
                                                image.bitmapImage().compress(
                                                        Bitmap.CompressFormat.JPEG, 100, out);
                                            } catch (Exception e) {
                                                DLog.printErrorWithStackTrace(e);
                                                DLog.i("saveImageToBeUploaded_error",
                                                        e.getMessage());
                                            } finally {
                                                try {
                                                    if (out != null) {
                                                        out.close();
                                                    }
                                                } catch (IOException e) {
                                                    DLog.i("saveImageToBeUploaded_error",
                                                            e.getMessage());
                                                    DLog.printErrorWithStackTrace(e);
                                                }
                                            }

                                        }

                                        if (mObserver != null) {
                                            mObserver.onSuccess();
                                        }
                                    } else {
                                        // If decoding produced no image, the default resource is
                                        // shown. With no default set, the placeholder from before
                                        // the request stays.
                                        if (mDefaultImageId != 0) {
                                            setImageResource(mDefaultImageId);
                                        }
                                    }
                                }

                                @Override
                                public void onResult(LansatorImage image, String url) {
                                    if (mUrl != null && mUrl.equals(url) && image != null) {
                                        onResult(image);
                                    }
                                }
                            });
                    // run it on a background thread so it does not block the UI thread
                    decodeCachedImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new byte[0][0]);

                }

            }, new ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    // A failed download falls back to the same placeholder chain used before the
                    // request.
                    setDefaultImageOrNull();
                }
            });

            // Add the request to the Queue
            AppController.getInstance().addToRequestQueue(thumbRequest);

        }
    }

    /**
     * This changes the default for every instance, including views already on screen the next time
     * they fall back.
     */
    public static void setDefaultImageResId(final int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    /**
     * This only disables the alpha reset for cache lookups. Fading is never turned back on.
     */
    public void dontFade() {
        canFade = false;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The bitmap is dropped when detached. Nothing here reloads it on reattach, so the image
        // returns only through another set call.
        setImageBitmap(null);
        super.onDetachedFromWindow();
    }

    /**
     * Swallows any RuntimeException thrown while drawing.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (RuntimeException e) {
        }
    }

    /**
     * @see android.view.View#layout(int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // This is where dimensions have been calculated and been applied to our view
        super.onLayout(changed, left, top, right, bottom);
        if (!isInEditMode()) {
            // This runs on every layout pass. While a pending upload image exists, it replaces
            // whatever the URL load showed, and it decodes the file on the main thread each time.
            if (saveImageToBeUploaded && IOHelper.existsUploadProfileImage()) {
                setImageOwnProfileUpload();
                invalidate();

            }
        }
    }

    // ================================================================================/
    // Set image related methods
    // =================================================================================/

    public void setDefaultImageOrNull() {
        // Fallback order: the saved own profile image, then the shared default resource, then an
        // empty view.
        if (isOwnImage && IOHelper.isProfileImageSaved()) {
            setImageOwnProfile();
        } else if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }

    }

    /**
     * If it's called from the serperate thread we won't allow it to happen
     */
    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        // A call from any other thread is silently ignored, so every bitmap must be handed over on
        // the main thread to appear at all.
        if (isMainThread()) {
            // Or on the main thread, just continue.
            super.setImageBitmap(bitmap);
        } else {
            // Not on the UI thread: log and ignore the call.
            DLog.w(
                    "FeedProfileImageView",
                    "Called from wrong thread");
        }

    }

    /**
     * The file is read on the calling thread, while decoding and rounding run off it. The URL
     * variants of the callbacks are never used here, so no stale-result check applies.
     */
    public void setImageOwnProfile() {
        if (IOHelper.isProfileImageSaved()) {
            File file = new File(IOHelper.getProfileImagePath());
            // The buffer is sized from the file length cast to int.
            byte[] bytes = new byte[(int) file.length()];

            BufferedInputStream buf = null;
            try {
                buf = new BufferedInputStream(
                        new FileInputStream(file));
                buf.read(bytes, 0, bytes.length);
                buf.close();
                buf = null;
                decodeCachedImageTask = new DecodeByteArrayTask(bytes, new LansatorImageListener() {

                    @Override
                    public void onResult(LansatorImage image) {
                        roundBitmapTask = new RoundBitmapTask(image, new LansatorImageListener() {

                            @Override
                            public void onResult(LansatorImage image) {
                                if (image != null) {
                                    setImageBitmap(image.bitmapImage());
                                }
                            }

                            @Override
                            public void onResult(LansatorImage image, String url) {
                                // not used
                            }

                        });

                        roundBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new Void[0]);
                    }

                    @Override
                    public void onResult(LansatorImage image, String url) {
                        // not used
                    }
                });
                // run it on a background thread so it does not block the UI thread
                decodeCachedImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new byte[0][0]);
            } catch (FileNotFoundException e) {
                DLog.printErrorWithStackTrace(e);
            } catch (IOException e) {
                DLog.printErrorWithStackTrace(e);
            } finally {
                if (buf != null) {
                    try {
                        buf.close();
                    } catch (IOException e) {
                        DLog.printErrorWithStackTrace(e);
                    }
                }
            }

        }

    }

    public void setImageOwnProfileUpload() {
        if (IOHelper.existsUploadProfileImage()) {
            BitmapFactory bmpFactory = new BitmapFactory();
            Bitmap image = bmpFactory.decodeFile(IOHelper.profile_upload_image_path);
            if (image != null) {
                // The radius is half the height, so a 200x200 bitmap gets radius 100 and becomes a
                // circle. A non-square bitmap gets pill-shaped ends instead.
                setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(image, image.getHeight() / 2));
                isImageSet = true;

            }
        }
    }

    /**
     * This method attempts to set a round image given a resource.
     * 
     * @param resId
     */
    public void setImageRoundFromResource(int resId) {
        Bitmap image = BitmapFactory.decodeResource(this.getResources(),
                resId);
        if (image != null) {
            // The same half-height radius as the upload image, so resource images match in shape.
            setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(image, image.getHeight() / 2));
            isImageSet = true;

        }
    }

    /**
     * Sets the URL of the image that should be loaded into this view.
     */
    public void setImageUrl(final String url) {
        mUrl = url;
        // The saved own profile image is shown right away, so the user sees it while the URL is
        // checked in the cache or downloaded.
        if (isOwnImage && IOHelper.isProfileImageSaved()) {
            setImageOwnProfile();
        }
        loadImageIfNecessary(false);
    }

    public void setOwnImage(boolean isOwnImage) {
        this.isOwnImage = isOwnImage;
        // Switching between own and other images marks the view as unset, so the next image is
        // treated as fresh.
        isImageSet = false;

    }

    /**
     * Sets the given observer to the ImageView
     * 
     * @param iObserver
     */
    public void setResponseObserver(ResponseObserver iObserver) {
        this.mObserver = iObserver;
    }

    public void setSaveImageToBeUploaded(boolean saveImageToBeUploaded) {
        this.saveImageToBeUploaded = saveImageToBeUploaded;
    }
}
