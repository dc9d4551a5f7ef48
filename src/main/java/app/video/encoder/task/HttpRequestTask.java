package app.video.encoder.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import app.network.HttpResponse;
import app.network.NetworkManager;

// Performs a GET request in the background and passes the result to a callback
@SuppressLint("StaticFieldLeak")
public class HttpRequestTask extends AsyncTask<String, Void, Integer> {
    public long startTime = 0;
    public TaskCallback listener;
    public TaskStatus state = TaskStatus.WAITING;
    public String result;

    // Async task
    @Override
    public Integer doInBackground(String... urls) {

        // Mark start time and URL
        startTime = System.currentTimeMillis();
        // Only the first parameter is used, as the URL; execute must pass at least one.
        String url = urls[0];

        // try-with-resources closes the response on both success and failure.
        try (final HttpResponse response = NetworkManager.getInstance().stack.doGetRequest(url, null)) {
            result = response.getBodyString();
            state = TaskStatus.SUCCESS;
        } catch (Exception e) {
            // On failure result holds the exception message, which may be null.
            result = e.getMessage();
            state = TaskStatus.ERROR;
        }

        // Wait while the task is still pending, for at most 15 seconds
        while (System.currentTimeMillis() < startTime + 15000 && state == TaskStatus.WAITING) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                state = TaskStatus.CANCELLED;
            }
        }
        // Returned as the TaskStatus ordinal; onPostExecute reads the state field, not this value.
        return state.ordinal();
    }

    // Callback after background task is done
    @SuppressWarnings("UnnecessaryReturnStatement")
    @Override
    public void onPostExecute(Integer taskStatus) {
        if (listener == null)
            return;
        // WAITING and CANCELLED match no case, so no callback is made.
        switch (state) {
            case ERROR:
                listener.onError(result);
                return;
            case SUCCESS:
                listener.onSuccess(result);
                return;
            case TIMEOUT:
                listener.onTimeout();
                return;
        }
    }
}
