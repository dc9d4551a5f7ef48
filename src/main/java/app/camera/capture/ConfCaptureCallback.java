/*
 * Session capture callback that feeds each completed result back into its CameraConfHandler. Each
 * result first goes to the optional resultCallback; until recording starts it then drives the AF
 * and AE state handlers, and it always becomes the owner's lastResult. Failures are only logged.
 */
package app.camera.capture;

import android.annotation.SuppressLint;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import app.util.AppUtils;

public class ConfCaptureCallback extends CameraCaptureSession.CaptureCallback {

    public final CameraConfHandler owner;

    /**
     * True until the first completed result has applied the default settings and
     * started the repeating request.
     */
    public boolean initialRequestPending;


    public ConfCaptureCallback(CameraConfHandler owner)
    {
        this.owner = owner;
        this.initialRequestPending = true;
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                    CaptureResult partialResult) {
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                   TotalCaptureResult result) {
        synchronized (owner.lock) {
            if (owner.resultCallback != null) {
                owner.resultCallback.onResult(result);
            }
        }
        // Once startRecording sets started, AF and AE results are no longer processed.
        if (!owner.started) {
            // Runs once: the first completed result seen while a builder exists applies defaults
            // and starts the repeating request; results before the builder is set leave the flag
            // pending.
            if (initialRequestPending && owner.requestBuilder != null) {
                owner.applyDefaults();
                owner.setRepeating(session, owner.requestBuilder, owner.captureCallback);
                initialRequestPending = false;
            }
            owner.handleAfResult(result, request);
            owner.handleAeResult(session, result, request);
        }
        owner.lastResult = result;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest cRequest, CaptureFailure failure) {
        super.onCaptureFailed(session, cRequest, failure);
        AppUtils.logWarning("CameraConfHandler", "Capture failed, reason: " + failure.getReason());
    }

}
