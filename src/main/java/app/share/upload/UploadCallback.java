package app.share.upload;

/**
 * Marker type with no methods. UploadTask casts any listener it uses to UploadTask2.
 */
public interface UploadCallback {
}
