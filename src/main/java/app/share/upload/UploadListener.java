/*
 * Three outcome callbacks: paused at a progress value, failed with an exception, or finished with
 * uid, result url and message.
 */
package app.share.upload;

import com.beltevik.sdk.share.exception.LansatorShareException;

/** What UploadTask2 reports to (LansatorShareImpl.ShareUploadListener). */
public interface UploadListener {
    void onPaused(int progress);

    void onError(LansatorShareException exception);

    void onSuccess(String uid, String resultUrl, String errorMessage);
}
