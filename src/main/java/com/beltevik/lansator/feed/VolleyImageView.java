/*
 * Shows a thumbnail fetched by URL. It takes the bytes from the app-wide Volley request queue's
 * cache when an entry exists, and otherwise sends a ThumbRequest through that queue. setImageUrl
 * stores the URL and calls loadImageIfNecessary, which checks that the bytes end in the JPEG end
 * marker and decodes them off the UI thread with DecodeByteArrayTask. The result is then either
 * shown with an optional fade from low alpha or handed to FastBlurTaskBitmap when blur is on.
 * setImageBitmap keeps setUrl in step with what is on screen, and that field is what stops a
 * repeat load of the URL already shown. Callers set doFadeIn, applyBlur and the observer before
 * setImageUrl, because the load reads them at once.
 */
package com.beltevik.lansator.feed;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.LansatorImage;
import com.beltevik.lansator.R;
import com.beltevik.lansator.volley.ThumbRequest;

import java.util.concurrent.RejectedExecutionException;

public class VolleyImageView extends ImageView {
    private static final boolean VERBOSE = false;
    private static final String TAG = "VolleyImageView";

    /**
     * Fade durations in milliseconds for the view animator: a finished download fades in over 400
     * ms, and a cache hit over 100 ms so it looks almost instant.
     */
    private static final int FADE_SPEED_WHEN_FINISHED_DOWNLOADING = 400;
    private static final int FADE_SPEED_WHEN_READ_FROM_CACHE = 100;

    /**
     * Told the outcome of a load. onSuccess fires once decoding has started, before the bitmap is
     * on screen. onError fires on a network error, on a response without the end marker, or on an
     * exception in the cache path.
     */
    public interface ResponseObserver {
        public void onError();

        public void onSuccess();
    }

    /**
     * When true, loading lowers alpha (0.1 before a network load, 0.2 before a cache decode) and
     * animates back to 1 once the bitmap is shown. The initial dim is skipped in blur mode.
     */
    public boolean doFadeIn = false;
    /**
     * True once a decoded bitmap has been shown; every null bitmap passed to setImageBitmap clears
     * it. The fade step reads it to decide whether to animate.
     */
    boolean isBitmapSet = false;
    /**
     * When set, decoded bitmaps go to FastBlurTaskBitmap instead of being shown directly, and the
     * placeholder and dark filter are applied when a load starts.
     */
    boolean applyBlur = false;
    /**
     * Set by passImageAndSet; once true, loadImageIfNecessary never loads again for this view, so
     * the passed bitmap stays.
     */
    private boolean wasBitmapPassedOn = false;
    /**
     * Cache-path decode in flight. Its listener is detached and the task cancelled before a new
     * one starts, so a stale result cannot land.
     */
    private DecodeByteArrayTask decodeByteArrayTask = null;

    /**
     * The URL of the network image to load.
     */
    String mUrl;

    /**
     * Self reference handed to FastBlurTaskBitmap from inside anonymous listeners, where this
     * would name the listener.
     */
    ImageView mInstance = this;

    /**
     * Resource ID of the image to be used as a placeholder until the network image
     * is loaded.
     */
    private int mDefaultImageId = 2130838710;

    public VolleyImageView(final Context context) {
        this(context, null);
    }

    public VolleyImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolleyImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Last decoded bitmap before any blur, returned by getBitmap; both the cache and network paths
     * set it.
     */
    Bitmap mBitmap = null;
    ResponseObserver mObserver;

    public void setResponseObserver(ResponseObserver observer) {
        mObserver = observer;
    }

    /**
     * Adds a semi-transparent black DARKEN color filter that stays on the view, since nothing here
     * clears it.
     */
    private void applyDarkFilter() {
        this.setColorFilter(0x99000000, PorterDuff.Mode.DARKEN);

    }

    private Bitmap mBlurBitmap = null;

    /**
     * Runs only when the URL differs from setUrl and no bitmap was passed in. The order matters:
     * empty URL, then the pending-request check, then the cache lookup, then the network. For
     * example, calling setImageUrl twice with the same URL while the first request is pending ends
     * at the pending-request check, so only one request goes out.
     */
    private void loadImageIfNecessary() {

        if (mUrl != null && !mUrl.equals(setUrl) && !wasBitmapPassedOn) {

            // Blur mode shows the placeholder resource, if it is non-zero, dimmed while the real
            // image loads.
            if (applyBlur) {
                if (mDefaultImageId != 0)
                    setImageResource(mDefaultImageId);
                applyDarkFilter();
            }

            // An empty URL clears the view to the white background and cancels any pending
            // request, with no observer callback.
            if (mUrl.isEmpty()) {
                if (doFadeIn) setAlpha(1f);
                setImageBitmap(null);
                if (thumbRequest != null && !thumbRequest.isCanceled()) {
                    thumbRequest.cancel();
                }
                return;
            }

            // A request for the same URL that is still waiting for its response is kept and this
            // call ends. Any other request, or one already answered, is cancelled before a new one
            // is made.
            if (thumbRequest != null && thumbRequest.getOriginUrl() != null) {
                if (mUrl.equals(thumbRequest.getOriginUrl())) {
                    if (!thumbRequest.hasHadResponseDelivered()) {
                        return;//no result came back yet
                    }
                }

                if (!thumbRequest.isCanceled()) {
                    thumbRequest.cancel();
                }
            }

            // The queue's cache is checked before any network request is made.
            final Cache cache = AppController.getInstance().getRequestQueue().d();
            Cache.Entry entry = cache.a(mUrl);

            if (entry != null) {
                try {
                    byte[] data = entry.a;

                    // Only the latest cache decode may deliver a result, so the previous one loses
                    // its listener and is cancelled.
                    if (decodeByteArrayTask != null) {
                        decodeByteArrayTask.setListener(null);
                        decodeByteArrayTask.cancel(true);
                    }

                    // complete JPEG data ends with the 0xFFD9 end-of-image marker
                    if (data.length > 0 && data[data.length - 1] == (byte) 0xD9) {
                        // Dims to 0.2 so the fade has a starting point; blur mode keeps its
                        // placeholder instead.
                        if (!applyBlur && doFadeIn)
                            setAlpha(0.2f);
                        decodeByteArrayTask = new DecodeByteArrayTask(data, mUrl, new LansatorImageListener() {
                            @Override
                            public void onResult(LansatorImage lansatorImage) {

                            }


                            @Override
                            public void onResult(LansatorImage lansatorImage, String url) {

                                // The URL check drops results that arrive after setImageUrl has
                                // been given a different URL.
                                if (lansatorImage != null && mUrl.equals(url)) {
                                    mBitmap = lansatorImage.bitmapImage();

                                    if (applyBlur) {
                                        setAlpha(1f);
                                        fastBlurTask = new FastBlurTaskBitmap(mInstance);
                                        fastBlurTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lansatorImage.bitmapImage());
                                    } else {
                                        setImage(lansatorImage);

                                        if (doFadeIn) {
                                            // Animates only when nothing has been shown yet or the
                                            // view is still dimmed, so an image already at full
                                            // opacity is swapped without a flicker. If alpha is
                                            // exactly 1 with no bitmap set, it drops to 0.2 first
                                            // so the fade can be seen.
                                            if (!isBitmapSet || getAlpha() < 1.0f) {
                                                if (getAlpha() == 1.0f) setAlpha(0.2f);
                                                animate()
                                                        .alpha(1)
                                                        .setDuration(FADE_SPEED_WHEN_READ_FROM_CACHE)
                                                        .setListener(new Animator.AnimatorListener() {
                                                            @Override
                                                            public void onAnimationStart(Animator animator) {

                                                            }

                                                            @Override
                                                            public void onAnimationEnd(Animator animator) {
                                                                // Both end and cancel pin alpha at 1, so an
                                                                // interrupted fade never leaves the image half
                                                                // transparent.
                                                                setAlpha(1f);
                                                            }

                                                            @Override
                                                            public void onAnimationCancel(Animator animator) {
                                                                setAlpha(1f);
                                                            }

                                                            @Override
                                                            public void onAnimationRepeat(Animator animator) {

                                                            }
                                                        });
                                            } else {
                                                setAlpha(1f);
                                            }
                                        } else {
                                            setAlpha(1f);
                                        }

                                        isBitmapSet = true;
                                    }
                                }
                            }
                        });
                        // The bytes and URL go in through the constructor; the empty varargs array
                        // only fills the execute signature.
                        decodeByteArrayTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new byte[0][]);

                        // Reported as success as soon as decoding starts, before any bitmap is on
                        // screen.
                        if (mObserver != null) mObserver.onSuccess();

                        return;
                    } else {
                        // Bytes without the end marker are not decoded. cache.b is called with the
                        // URL, and control falls through to the network request below.
                        cache.b(mUrl);
                    }
                } catch (Exception e) {
                    // Any failure in the cache path is logged and reported, then control falls
                    // through to a network load.
                    DLog.printErrorWithStackTrace(e);
                    if (mObserver != null) mObserver.onError();
                }
            }

            // The pre-existing content of this view didn't match the current URL. Load the new image
            // from the network.
            if (!applyBlur && doFadeIn)
                setAlpha(0.1f);

            // The request keeps the URL it was made for, which the pending-request check compares
            // via getOriginUrl.
            thumbRequest = new ThumbRequest(mUrl,
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {

                            // Uses the same end-marker test as the cache path, so an empty
                            // response or one without the marker counts as a failure.
                            if (response.length > 0 && response[response.length - 1] == (byte) 0xD9) {
                                decodeCachedImageTask = new DecodeByteArrayTask(response, mUrl, new LansatorImageListener() {
                                    @Override
                                    public void onResult(LansatorImage lansatorImage) {

                                    }

                                    @Override
                                    public void onResult(LansatorImage lansatorImage, String url) {
                                        // Stale results for an earlier URL are ignored, as in the
                                        // cache path.
                                        if (lansatorImage != null && mUrl.equals(url)) {
                                            mBitmap = lansatorImage.bitmapImage();
                                            isBitmapSet = true;

                                            if (applyBlur) {
                                                setAlpha(1f);
                                                fastBlurTask = new FastBlurTaskBitmap(mInstance);

                                                fastBlurTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lansatorImage.bitmapImage());
                                            } else {
                                                setImage(lansatorImage);

                                                if (doFadeIn) {
                                                    if (!isBitmapSet || getAlpha() < 1.0f) {

                                                        if (getAlpha() == 1.0f) setAlpha(0.2f);
                                                        animate()
                                                                .alpha(1)
                                                                .setDuration(FADE_SPEED_WHEN_FINISHED_DOWNLOADING)
                                                                .setListener(new Animator.AnimatorListener() {
                                                                    @Override
                                                                    public void onAnimationStart(Animator animator) {

                                                                    }

                                                                    @Override
                                                                    public void onAnimationEnd(Animator animator) {
                                                                        setAlpha(1f);
                                                                    }

                                                                    @Override
                                                                    public void onAnimationCancel(Animator animator) {
                                                                        setAlpha(1f);
                                                                    }

                                                                    @Override
                                                                    public void onAnimationRepeat(Animator animator) {

                                                                    }
                                                                });
                                                    } else {
                                                        setAlpha(1f);
                                                    }
                                                } else {
                                                    setAlpha(1f);
                                                }


                                                isBitmapSet = true;
                                            }
                                        } else if (url.equals(mUrl)) {

                                            // Reached when decoding gave no image for the current
                                            // URL. The view is reset to blank at full
                                            // opacity.
                                            setAlpha(1f);
                                            setDefaultImageOrNull();
                                        }
                                    }
                                });
                                decodeCachedImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new byte[0][]);
                                if (mObserver != null) mObserver.onSuccess();

                            } else {
                                // On failure the view is cleared to blank at full alpha before the
                                // observer is told.
                                setAlpha(1f);
                                setDefaultImageOrNull();
                                if (mObserver != null) mObserver.onError();
                                // Re-enters loading once for the same URL. The guard lets it through
                                // because setDefaultImageOrNull has just cleared setUrl.
                                if (retriedUrl == null || !retriedUrl.equals(mUrl)) {
                                    // Example: the first bad response for URL A finds retriedUrl
                                    // null, so it sets it to A and retries. A second bad response
                                    // for A fails the check and stops. A bad response for URL B
                                    // then gets its own single retry.
                                    retriedUrl = mUrl;
                                    setImageUrl(mUrl);
                                }

                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network error leaves the view blank at full alpha, with no retry.
                            setAlpha(1f);
                            setDefaultImageOrNull();

                            if (mObserver != null) mObserver.onError();
                        }
                    });
            // Sent through the same app-wide queue whose cache was checked above.
            AppController.getInstance().addToRequestQueue(thumbRequest);
        }
    }

    /**
     * Decode task for network bytes, kept separate from the cache-path decodeByteArrayTask.
     */
    DecodeByteArrayTask decodeCachedImageTask = null;

    /**
     * Last URL that was given the one retry after a bad response.
     */
    private String retriedUrl = null;

    //set Image downloaded
    public void setImage(final LansatorImage lansatorImage) {
        // Goes through the overridden setImageBitmap so that setUrl records the URL; a null bitmap
        // is logged rather than shown.
        if (lansatorImage.bitmapImage() != null) {
            setImageBitmap(lansatorImage.bitmapImage());
        } else {
            DLog.e(TAG, "reached code that should not be reached");
            DLog.printErrorWithStackTrace(new Throwable());
        }
    }

    /**
     * URL of the bitmap now on screen, or empty when there is none. It is the key
     * loadImageIfNecessary checks, and only setImageBitmap changes it.
     */
    private String setUrl = "";

    @Override
    public void setImageBitmap(final Bitmap bm) {

        // Clearing resets setUrl so the same URL can load again, and paints a white background
        // behind the empty image.
        if (bm == null) {
            isBitmapSet = false;
            setUrl = "";
            setBackgroundColor(getResources().getColor(R.color.mdtp_white));
        } else {
            // A non-null bitmap is tagged with mUrl as it is at this moment, including bitmaps
            // passed in from outside.
            setUrl = mUrl;
            setBackground(null);
        }

        super.setImageBitmap(bm);
    }

    /**
     * Used on every failure path; it sets no resource, so the view is left blank.
     */
    final void setDefaultImageOrNull() {
        setImageBitmap(null);
        isBitmapSet = false;
    }

    ThumbRequest thumbRequest;

    /**
     * The placeholder is shown only at the start of a blur-mode load; a value of 0 turns it off.
     */
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    private int mErrorImageId;

    /**
     * Sets the error image resource ID.
     */
    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    /**
     * Sets URL of the image that should be loaded into this view and starts loading it,
     * either from the cache (if available) or from the network.
     */
    public void setImageUrl(String url) {
        // loadImageIfNecessary is called only from here, including the retry path, so changing
        // mUrl directly does not start a load.
        mUrl = url;

        loadImageIfNecessary();
    }


    public void passImageAndSet(Bitmap bm) {
        // Shows a bitmap supplied by the caller under the dark filter and blocks any later URL
        // load from replacing it. setUrl takes the current mUrl.
        applyDarkFilter();
        wasBitmapPassedOn = true;
        setImageBitmap(bm);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Bitmap getBlurBitmap() {
        return mBlurBitmap;
    }

    FastBlurTaskBitmap fastBlurTask;

    public void setImageBitmapWithBlur(Bitmap mBitmap) {
        // Blurs the given bitmap off the UI thread. The parameter shadows the field, so getBitmap
        // is not updated. A refusal from the thread pool is logged rather than thrown.
        fastBlurTask = new FastBlurTaskBitmap(mInstance);
        try{
            fastBlurTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mBitmap);
        }catch(RejectedExecutionException e){
            DLog.printErrorWithStackTrace(e);
        }


    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (RuntimeException re) {

        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching releases the bitmap and resets setUrl, so calling setImageUrl with the same
        // URL after reattaching loads it again.
        setImageBitmap(null);
        isBitmapSet = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
    }

    /**
     * Stop the ongoing download
     */
    public void stopDownload() {
        // Cancels only the network request; decode and blur tasks that have already started keep
        // running.
        if (thumbRequest != null) thumbRequest.cancel();
    }

    public void applyBlur() {
        // Affects only loads started after this call.
        applyBlur = true;
    }

}
