package sdk.share;

import android.graphics.Bitmap;

import app.upload.Callback;

/**
 * The listener of one share (LansatorShare.setListener): start with the server id, progress,
 * preview, success with the item id and its url, failure.
 */
public interface ShareCallback extends Callback {
    void onStart(String id);

    void onPreview(String id, Bitmap bitmap);

    void onSuccess(String lansatorId, String webUrl);
}
