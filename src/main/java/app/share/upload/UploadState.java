package app.share.upload;

/** State of one file or chunk upload (UploadTask). */
public enum UploadState {
    QUEUED, RUNNING, WILL_RETRY, SUCCESS, ERROR, END
}
