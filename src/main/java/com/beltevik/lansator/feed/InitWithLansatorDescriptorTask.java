/*
 * The background step returns null when there is no TweeningView, no descriptor, or the task is
 * cancelled; otherwise it returns a LansatorFrameHelper initialised from the descriptor and the
 * TweeningView. onPostExecute installs that helper in the LansatorImageView. Once frames are
 * loaded it marks the thumbnail slice when asked to and, outside fullscreen, shows the image and
 * starts motion and swipe handling. equals lets a task be matched by the descriptor's hashCode
 * field or by the descriptor itself.
 */
package com.beltevik.lansator.feed;

import android.os.AsyncTask;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.LansatorDescriptor;
import com.beltevik.lansator.TweeningView;
import com.beltevik.lansator.Viewer.LansatorFrameHelper;
import com.beltevik.lansator.Viewer.LansatorImageView;

/**
 * Builds a LansatorFrameHelper off the main thread, then attaches it to the view and starts
 * interaction on the main thread.
 */
public class InitWithLansatorDescriptorTask extends AsyncTask<Void, Void, LansatorFrameHelper> {

    private LansatorImageView lansatorImageView;
    private TweeningView imageView;
    private LansatorDescriptor lansator;
    /**
     * Only applied in onPostExecute, and only when the helper reports its frames loaded.
     */
    private boolean thumbSliceLoaded = false;

    private long startTime = 0;

    private static final String TAG = "InitLansatorTask";

    public InitWithLansatorDescriptorTask(LansatorImageView view, TweeningView imageView, LansatorDescriptor lansatorDescriptor, boolean thumbSliceLoaded) {
        this.lansatorImageView = view;
        this.imageView = imageView;
        this.thumbSliceLoaded = thumbSliceLoaded;
        this.lansator = lansatorDescriptor;
    }

    /**
     * Leaves lansator null, so doInBackground returns null and onPostExecute changes nothing.
     */
    public InitWithLansatorDescriptorTask(LansatorImageView view, TweeningView imageView, boolean thumbSliceLoaded) {
        this.lansatorImageView = view;
        this.imageView = imageView;
        this.thumbSliceLoaded = thumbSliceLoaded;
    }

    @Override
    protected LansatorFrameHelper doInBackground(Void... voids) {

        LansatorFrameHelper helper = null;
        startTime = System.currentTimeMillis();

        if (imageView == null || lansator == null || isCancelled())
            return null;

        // init frame helper
        helper = new LansatorFrameHelper();

        // A second cancel check skips initWithItem; if the task is cancelled after this point,
        // AsyncTask sends the result to onCancelled rather than onPostExecute.
        if (!isCancelled()) {
            helper.initWithItem(lansator, imageView, false);
        }

        return helper;
    }

    /**
     * With a descriptor whose hashCode field is 42, equals(Integer.valueOf(42)) is true; without a
     * descriptor, an Integer never matches.
     */
    @Override
    public boolean equals(Object o) {

        // Matches an Integer equal to the descriptor's hashCode field, or a LansatorDescriptor equal
        // to lansator. Any other object never matches.
        if (o instanceof Integer && lansator != null && ((Integer) o).intValue() == lansator.hashCode) {
            return true;
        } else if (o instanceof LansatorDescriptor && o.equals(lansator)) {
            return true;
        } else {
            return false;
        }


    }


    @Override
    protected void onCancelled() {

        super.onCancelled();
    }

    @Override
    protected void onCancelled(LansatorFrameHelper result) {
        super.onCancelled(result);


    }

    @Override
    protected void onPostExecute(LansatorFrameHelper videoFrames) {
        // Null means the background step bailed out, so the view keeps its current helper.
        if (videoFrames != null && !isCancelled()) {

            if (lansatorImageView != null) {
                lansatorImageView.setFrameHelper(videoFrames);

                // When frames are not loaded, the helper is still installed but the view is
                // neither shown nor given motion or swipe handling.
                if (videoFrames.areFramesLoaded()) {

                    if (thumbSliceLoaded)
                        lansatorImageView.markThumbSliceProcessed();

                    // handle only possible for non fullscreen
                    if (!AppController.getFullscreenActivity()) {
                        lansatorImageView.setImageViewVisibility(true);
                        lansatorImageView.startMotionHandling();
                        lansatorImageView.startSwipeHandling();
                    }
                }
            }
        }

        super.onPostExecute(videoFrames);
    }

    @Override
    public String toString() {
        // Formats as the descriptor followed by the AsyncTask status, such as
        // "{descriptor-RUNNING}".
        return "{" + lansator + "-" + getStatus() + "}";
    }
}
