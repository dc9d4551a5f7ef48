package app.net;

<<<<<<< HEAD
/** Callbacks of the long-running copy tasks (backup, restore, encryption). */
public final class ProgressCallbacks {

    private ProgressCallbacks() {
    }

    /** Bytes done of the total so far. */
    public interface ProgressListener {
        void onProgress(long transferred, long total);
=======
/**
 * The progress callback of the app's extended Volley Response (Response.ProgressListener);
 * com.android.volley.Response has only Listener and ErrorListener.
 */
public interface ProgressCallbacks {

    interface ProgressListener {
        void onProgress(long transferredBytes, long totalBytes);
>>>>>>> main
    }
}
