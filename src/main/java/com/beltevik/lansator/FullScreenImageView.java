package com.beltevik.lansator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.Request;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.feed.FeedItem;
import com.beltevik.lansator.volley.LansatorRequest;

/**
 * ImageView that downloads the slices of a feed item. The observer set with
 * setFullScreenResponseObserver is told when a slice download is completed.
 */

public class FullScreenImageView extends ImageView {

    private static final String TAG = "FullScreenImageView";
    private static final boolean VERBOSE = false;

    public FullScreenImageView(Context context) {
        this(context, null);
    }

    public FullScreenImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FullScreenImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pending slice request is cancelled so it stops working for a view that has left the
        // window.
        stopDownload();
        super.onDetachedFromWindow();
    }
    /*
     * Observer to communicate that something happened. Just stuff when the
     * slice download is finished
     */

    FullScreenResponseObserver mObserverFullScreen;

    public void setFullScreenResponseObserver(FullScreenResponseObserver observer) {
        mObserverFullScreen = observer;
    }

    /* Item whose slices are downloaded */
    FeedItem item = null;

    /* Current request being processed, to abort when we leave the view */
    private LansatorRequest sliceRequest;

    /* Set the item whose slices are downloaded */
    public void setItem(FeedItem item) {
        this.item = item;
    }

    /**
     * setItem must have been called first, because item is dereferenced to build the URL. Only the
     * latest request is kept, so stopDownload cancels only the most recent one.
     */
    public void downloadSlice(int sliceId) {
            /* Start the download */
        DLog.d(TAG, "Downloading slice " + sliceId);
        DLog.d(TAG, item.getS3path() + "lansator_h264_" + sliceId + ".mp4");

        // For slice 3 the URL is the item's S3 path followed by lansator_h264_3.mp4.
        String url = item.getS3path() + "lansator_h264_" + sliceId + ".mp4";
        sliceRequest = new LansatorRequest(Request.Method.GET, url,
                new SliceDownloadListener(this,sliceId), new SliceErrorListener(this));
        sliceRequest.setProgressListener(new SliceProgressListener(this));
        // Volley's cache is off. SliceDownloadListener stores the slices in the app cache folder
        // instead.
        sliceRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(sliceRequest);
    }

    public void stopDownload() {
        if(sliceRequest != null)
            sliceRequest.cancel();
    }

    public interface FullScreenResponseObserver {


        /**
         * Called with the slice number once its file is on disk, whether newly written or already
         * there.
         */
        void onSliceDownloaded(int slice);
    }
}
