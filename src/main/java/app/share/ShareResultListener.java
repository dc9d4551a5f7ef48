package app.share;

import app.media.BitmapHolder;

/**
 * listener for results
 */
public interface ShareResultListener {

    /**
     * Result without a message; onResultMessage below carries one.
     */
    void onResult(BitmapHolder data);

    /**
     * result with a message
     */
    void onResultMessage(BitmapHolder data, String error);
}
