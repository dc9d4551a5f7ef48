package com.beltevik.lansator.feed;

import android.os.AsyncTask;

import com.beltevik.lansator.DownloadProcessAgent;
import com.beltevik.lansator.DpaWorkItem;

/**
 * Task that queues a single work item with the DownloadProcessAgent.
 */

public class FeedDeciderQueueWorkItemTask extends AsyncTask<DpaWorkItem, Void, Boolean> {
    private static final String TAG = "FDQueueWorkItemTask";
    protected Exception cancelledForEx = null;
    protected FeedDeciderQueueWorkItemTaskInterface callbackInterface;
    private long startTime = 0;

    public FeedDeciderQueueWorkItemTask() {

    }

    @Override
    protected Boolean doInBackground(final DpaWorkItem... params) {
        Boolean result = false;
        try {
            startTime = System.currentTimeMillis();
            DownloadProcessAgent.getInstance().queueWorkItem(params[0]);
            result = true;
        } catch (Exception ex) {
            // Track the exception. When task has cancelled we use this to
            // know if the cancellation was a result of an exception or not
            cancelledForEx = ex;
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
            // exception reaches onFailure rather than onSuccess.
            cancel(false);

        }
        return result;
    }

    @Override
    protected void onCancelled(final Boolean isSuccess) {
        // A null cancelledForEx means an outside cancel(). isSuccess is then the doInBackground
        // result, and it can be true if queueing had already finished.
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
