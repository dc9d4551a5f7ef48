/*
 * Adds pause, failure, success and finish notifications for an upload to Callback.
 */
package app.upload.callback;

import app.upload.Callback;

public interface UploadCallback extends Callback {
    void onPaused();
    void onFailure(String code, String message);
    void onSuccess(String id, String url, String sessionTokenPath);
    void onFinished();
}
