package app.share.upload;

import app.util.AppUtils;

import java.io.File;
import java.util.Map;

/** Keeps the payload whose local paths were swapped for the uploaded ones. */
class UploadedPathsRunnable implements Runnable {
    final UploadTask2 session;
    final Map<File, String> paths;
    final String payload;

    UploadedPathsRunnable(UploadTask2 session, Map<File, String> paths, String payload) {
        this.session = session;
        this.paths = paths;
        this.payload = payload;
    }

    @Override
    public void run() {
        session.mainPayload = payload;
        AppUtils.logDebug(UploadTask2.TAG, "uploaded paths " + paths);
    }
}
