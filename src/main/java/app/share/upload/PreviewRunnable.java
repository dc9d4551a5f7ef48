package app.share.upload;

import android.graphics.Bitmap;

import com.beltevik.sdk.share.LansatorShareImpl;

/** Hands the uploaded item's thumbnail to the listener. */
class PreviewRunnable implements Runnable {
    final UploadTask2 session;
    final Bitmap bitmap;

    PreviewRunnable(UploadTask2 session, Bitmap bitmap) {
        this.session = session;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        ((LansatorShareImpl.ShareUploadListener) session.listener).onPreview(session.serverId, bitmap);
    }
}
