package app.share.upload;

import com.beltevik.sdk.share.LansatorShareImpl;

/** Hands the upload's progress to its listener on the main thread. */
class ProgressRunnable implements Runnable {
    final UploadTask2 session;

    ProgressRunnable(UploadTask2 session) {
        this.session = session;
    }

    @Override
    public void run() {
        ((LansatorShareImpl.ShareUploadListener) session.listener).onProgress(session.progressPercent);
    }
}
