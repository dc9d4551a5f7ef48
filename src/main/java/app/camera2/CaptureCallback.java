package app.camera2;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import app.camera.capture.CameraConfHandler;
import app.camera.capture.CameraProfile;

/**
 * Also receives camera state changes through CameraStateListener.
 */
public interface CaptureCallback extends CameraStateListener {

    /**
     * Called when the selected camera has been opened.
     *
     * @param characteristics the characteristics for the selected camera
     */
    void onCameraOpened(CameraConfHandler cameraConfHandler, CameraProfile cameraProfile, CameraCharacteristics characteristics);

    /**
     * Receives a capture result.
     * @param result the capture result
     */
    void onCaptureResult(CaptureResult result);

    /**
     * A method that will apply a request to the camera
     *
     * @param builder the request in process
     */
    void applyRequest(CaptureRequest.Builder builder);

    /**
     * Applies the request with the given flags.
     *
     * @param builder the request in process to be applied
     * @param flush whether to flush
     * @param receiveResult true if result is required by {@link #onCaptureResult(CaptureResult)}
     * @return if capture session accepted and executed this request.
     */
    boolean applyRequestWithFlags(CaptureRequest.Builder builder, boolean flush, boolean  receiveResult);

    /**
     * Orientation of the opened camera's sensor, used to rotate frames.
     */
    int getSensorOrientation();


}
