/*
 * Lets a library CameraCaptureCallback be installed where the platform expects a CaptureCallback.
 * Only completion and failure are forwarded, and every other platform event falls through to the
 * base class.
 */
package com.beltevik.sdk.camerax.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import com.beltevik.sdk.camerax.camera.CameraCaptureCallback

class CaptureCallbackAdapter(
    private val callback: CameraCaptureCallback
) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult
    ) {
        super.onCaptureCompleted(session, request, result)
        // The result is wrapped together with its request so the library callback can read the
        // request tag through getTag.
        callback.onCaptureCompleted(Camera2TotalCaptureResult(result, request))
    }
    override fun onCaptureFailed(
        session: CameraCaptureSession,
        request: CaptureRequest,
        failure: CaptureFailure
    ) {
        super.onCaptureFailed(session, request, failure)
        callback.onCaptureFailed(failure)
    }
}
