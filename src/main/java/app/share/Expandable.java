package app.share;

/**
 * The listener of a file upload: progress, cancellation and the server's answer.
 */
public interface Expandable {
    void onProgress(long progress, long max);

    void onCancelled(boolean cancelled);

    void onResult(String result);
}
