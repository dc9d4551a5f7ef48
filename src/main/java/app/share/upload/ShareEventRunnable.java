package app.share.upload;

import app.upload.Callback;
import app.upload.callback.UploadCallback;

import com.beltevik.sdk.share.LansatorShareImpl;

class ShareEventRunnable implements Runnable {
    final UploadTask2 session;
    final String id;

    ShareEventRunnable(UploadTask2 session, String id) {
        this.session = session;
        this.id = id;
    }

    @Override
    public void run() {
        UploadListener listener = session.listener;
        String dest = session.serverId;
        String service = id;

        // The listener must be a LansatorShareImpl.ShareUploadListener or this cast throws; only an
        // UploadCallback receives onFailure with the server id and the service.
        Callback callback = ((LansatorShareImpl.ShareUploadListener) listener).callback;
        if (callback != null && callback instanceof UploadCallback) {
           ((UploadCallback) callback).onFailure(dest, service);
        }

    }
}
