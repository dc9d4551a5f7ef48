package app.share.upload;

/**
 * Marker type with no methods. UploadTask casts any listener it uses to Uploader.
 */
public interface UploadCallback {
}
