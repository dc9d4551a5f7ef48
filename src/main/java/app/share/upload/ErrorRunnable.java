package app.share.upload;

import com.beltevik.sdk.share.exception.LansatorShareException;

/** Reports the error that ended the upload to its listener. */
class ErrorRunnable implements Runnable {
    final UploadTask2 session;
    final LansatorShareException exception;

    ErrorRunnable(UploadTask2 session, LansatorShareException exception) {
        this.session = session;
        this.exception = exception;
    }

    @Override
    public void run() {
        session.listener.onError(exception);
    }
}
