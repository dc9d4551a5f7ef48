/*
 * When run, passes the upload session's uid to the share listener's callback if that callback is a
 * SharedLinkCallback.
 */
package app.share.upload;

import app.upload.Callback;
import app.sdk.core.share.SharedLinkCallback;

import com.beltevik.sdk.share.LansatorShareImpl;

class SharedLinkRunnable implements Runnable {
    /**
     * Only its session is read, and only at run time, so the uid sent is the one held when run()
     * executes.
     */
    final SharedLinkState state;

    SharedLinkRunnable(SharedLinkState state) {
        this.state = state;
    }

    @Override
    public void run() {
        UploadTask2 session = state.session;
        UploadListener listener = session.listener;
        String sid = session.sessionUid;
        // The listener must be a LansatorShareImpl.ShareUploadListener; only a SharedLinkCallback
        // receives the session uid through onLink.
        Callback callback = ((LansatorShareImpl.ShareUploadListener) listener).callback;
        if (callback instanceof SharedLinkCallback) {
            ((SharedLinkCallback) callback).onLink(sid);
        }
    }
}
