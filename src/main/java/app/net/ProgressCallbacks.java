package app.net;

/** Callbacks of the long-running copy tasks (backup, restore, encryption). */
public final class ProgressCallbacks {

    private ProgressCallbacks() {
    }

    /** Bytes done of the total so far. */
    public interface ProgressListener {
        void onProgress(long transferred, long total);
    }
}
