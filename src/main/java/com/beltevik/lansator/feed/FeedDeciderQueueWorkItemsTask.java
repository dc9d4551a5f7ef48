package com.beltevik.lansator.feed;

import android.os.AsyncTask;

import com.beltevik.lansator.DownloadProcessAgent;
import com.beltevik.lansator.DpaWorkItem;

import java.util.ArrayList;

/**
 * Task that queues a list of work items with the DownloadProcessAgent.
 */

public class FeedDeciderQueueWorkItemsTask extends AsyncTask<ArrayList<DpaWorkItem>, Void, Boolean> {
    private static final String TAG = "FDQueueWorkItem(S)Task";
    protected Exception cancelledForEx = null;
    protected FeedDeciderQueueWorkItemTaskInterface callbackInterface;
    private long startTime = 0;

    public FeedDeciderQueueWorkItemsTask() {

    }

    @Override
    protected Boolean doInBackground(final ArrayList<DpaWorkItem>... params) {
        Boolean result = false;
        try {
            startTime = System.currentTimeMillis();
            // A null list is reported through onFailure. An empty one queues nothing and still
            // reports success. Items queued before an exception stay queued.
            for(DpaWorkItem wi : params[0]) {
                DownloadProcessAgent.getInstance().queueWorkItem(wi);
            }
            result = true;
        } catch (Exception ex) {
            // Track the exception. When task has cancelled we use this to
            // know if the cancellation was a result of an exception or not
            cancelledForEx = ex;
            // Cancelling routes the result to onCancelled instead of onPostExecute, so the
            // exception is reported through onFailure.
            cancel(false);

        }
        return result;
    }

    @Override
    protected void onCancelled(final Boolean isSuccess) {
        if (cancelledForEx != null) {
            callbackInterface.onFailure(cancelledForEx);
        } else {
            callbackInterface.onCancel(isSuccess);
        }
    }

    @Override
    protected void onPostExecute(final Boolean isSuccess) {
        // Reached only without an exception or outside cancel, so isSuccess is always true.
        // callbackInterface must be set before execute().
        callbackInterface.onSuccess(isSuccess);
        super.onPostExecute(isSuccess);
    }

    /**
     * Set the callbackInterface for this task.
     *
     * @param callbackInterface callbackInterface for this task
     */
    public void setCallbackInterface(
            final FeedDeciderQueueWorkItemTaskInterface callbackInterface) {
        this.callbackInterface = callbackInterface;
    }

    /**
     * Interface specifying required asynchronous callbacks for the FeedDecider.
     */

    public interface FeedDeciderQueueWorkItemTaskInterface<cbResultType> {
        /**
         * Invoked on sucessful notification from an asynchronous result
         *
         * @param result result returned after successful completion of an asynchronous task
         * @return does not return anything
         */
         void onSuccess(cbResultType result);

        /**
         * Invoked on failed notification from an asynchronous result.
         *
         * @param exception Exception thrown during transaction
         * @return does not return anything*
         */
         void onFailure(Exception exception);

        /**
         * Invoked on cancelled notification from an asynchronous result.
         *
         * @param isSuccess result returned if the cancel led to a successful completion of an asynchronous task
         * @return does not return anything
         */
         void onCancel(cbResultType isSuccess);

    }
}
