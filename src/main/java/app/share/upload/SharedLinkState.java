package app.share.upload;

/** The upload whose link SharedLinkRunnable hands to the callback. */
class SharedLinkState {
    final UploadTask2 session;

    SharedLinkState(UploadTask2 session) {
        this.session = session;
    }
}
