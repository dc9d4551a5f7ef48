package com.beltevik.lansator.feed;

/**
 * Interface specifying required asynchronous callbacks for the FeedDecider.
 */

public  interface FeedDeciderQueueWorkItemsTask$FeedDeciderQueueWorkItemTaskInterface<cbResultType> {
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
