package app.share.upload;

import com.beltevik.sdk.share.LansatorShareImpl;

/** The thumbnail could not be read: the listener gets the preview without a bitmap. */
class PreviewFailedRunnable implements Runnable {
    final UploadTask2 session;

    PreviewFailedRunnable(UploadTask2 session) {
        this.session = session;
    }

    @Override
    public void run() {
        ((LansatorShareImpl.ShareUploadListener) session.listener).onPreview(session.serverId, null);
    }
}
