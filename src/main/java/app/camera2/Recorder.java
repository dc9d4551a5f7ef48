package app.camera2;

import androidx.annotation.NonNull;

import beltevik.vislib.LansatorRecordingMode;

import app.lansator.core.ar.PipelineHost;
import app.lansator.core.ar.Reporter;

/**
 * A recorder is also a pipeline host and a reporter.
 */
public interface Recorder extends PipelineHost, Reporter {

    enum CameraFacing {
        FRONT_CAMERA, BACK_CAMERA
    }

    /**
     * Each mode is paired with the LansatorRecordingMode of the same name.
     */
    enum RecordingMode {
        MANUAL(LansatorRecordingMode.MANUAL),
        CAR(LansatorRecordingMode.CAR),
        PORTRAIT(LansatorRecordingMode.PORTRAIT),
        TURNTABLE(LansatorRecordingMode.TURNTABLE),
        STAB3D(LansatorRecordingMode.STAB3D);

        RecordingMode(LansatorRecordingMode mode) {

        }


    }

    /**
     * Gets the current recording status.
     *
     * @return the recording status
     */
    int getStatus();

    /**
     * Builds the capability set for the camera facing the given direction.
     */
    CameraConfig createConfig(final CameraFacing cameraFacing);

    void setFocusPoint(float x, float y);


    /**
     * Opens the camera facing the given direction.
     *
     * @param cameraFacing   the desired camera [front or back].
     * @param cameraCallback the callback for the opened camera.
     * @throws RecorderException if the camera could not be opened.
     */
    void open(CameraFacing cameraFacing, @NonNull RecorderCallback cameraCallback) throws RecorderException;

    /**
     * Starts recording.
     *
     * @param recorderSettings the current settings used by the app.
     * @throws IllegalStateException     if the recording cannot be started.
     */
    void start(RecorderSettings recorderSettings) throws IllegalStateException;

    void setExposurePoint(float x, float y);

    void setZoomPoint(float x, float y);

    /**
     * After release the recorder has to be opened again before use.
     */
    void release();
}
