package app.camera2;

/**
 * A notifier for opening of camera or any failure.
 */
public interface RecorderCallback {

}
