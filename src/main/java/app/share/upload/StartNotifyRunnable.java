package app.share.upload;

import com.beltevik.sdk.share.LansatorShareImpl;

/** Tells the listener that the item got its server id. */
class StartNotifyRunnable implements Runnable {
    final UploadTask2 session;

    StartNotifyRunnable(UploadTask2 session) {
        this.session = session;
    }

    @Override
    public void run() {
        ((LansatorShareImpl.ShareUploadListener) session.listener).onStart(session.serverId);
    }
}
