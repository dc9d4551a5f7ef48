package app.share;

/**
 * marker interface for objects that can be expanded.
 */
public interface Expandable {
    void onProgress(long progress, long max);

    void onCancelled(boolean cancelled);

    void onResult(String result);
}
