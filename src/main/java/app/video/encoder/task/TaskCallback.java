package app.video.encoder.task;

// Callback triggered when task is completed
public interface TaskCallback {
    /**
     * onPostExecute calls at most one of these, on the main thread.
     */
    void onSuccess(String result);
    void onError(String errorMsg);
    void onTimeout();
}
