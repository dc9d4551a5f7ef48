package app.net;

/**
 * The progress callback of the app's extended Volley Response (Response.ProgressListener);
 * com.android.volley.Response has only Listener and ErrorListener.
 */
public interface ProgressCallbacks {

    interface ProgressListener {
        void onProgress(long transferredBytes, long totalBytes);
    }
}
