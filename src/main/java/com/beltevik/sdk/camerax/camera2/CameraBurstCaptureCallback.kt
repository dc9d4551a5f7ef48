/*
 * Serves as the single platform CaptureCallback for a burst and fans each frame's outcome out to
 * the library callbacks registered for that frame's CaptureRequest. It then forwards the untouched
 * platform event to an optional delegate. Registrations sit in a HashMap that is never cleared, so
 * they stay for the object's lifetime. Callbacks must be added before results arrive, otherwise
 * those frames reach only the delegate.
 */
package com.beltevik.sdk.camerax.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import com.beltevik.sdk.camerax.camera.CameraCaptureCallback

/**
 * This is used for burst capture. Results are passed to the callbacks registered for each
 * capture request and then to an optional delegating callback.
 */
class CameraBurstCaptureCallback : CameraCaptureSession.CaptureCallback() {
    private var delegateCallback: CameraCaptureSession.CaptureCallback? = null
    private val callbacksByRequest: MutableMap<CaptureRequest, List<CameraCaptureCallback>> = HashMap()

    internal fun addCallback(
        captureRequest: CaptureRequest, cameraCaptureCallbacks: CameraCaptureCallback?
    ) {
        cameraCaptureCallbacks?.let {
            // Registering the same request again replaces the earlier list instead of appending,
            // and a null callback leaves any existing entry untouched.
            callbacksByRequest[captureRequest] = listOf(cameraCaptureCallbacks)
        }
    }

    override fun onCaptureCompleted(
        session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult
    ) {
        // Call additional callback.
        callbacksByRequest[request]?.let {
            for (callback in it) {
                // Each registered callback gets a new wrapper carrying the request, so getTag on
                // the result works.
                callback.onCaptureCompleted(Camera2TotalCaptureResult(result, request))

            }
        }
        // The delegate runs after the per-request callbacks and receives the raw platform objects.
        delegateCallback?.onCaptureCompleted(session, request, result)
    }

    override fun onCaptureFailed(
        session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure
    ) {
        // Call additional callback.
        callbacksByRequest[request]?.let {
            for (callback in it) {
                callback.onCaptureFailed(failure)
            }
        }
        delegateCallback?.onCaptureFailed(session, request, failure)
    }

    /**
     * To Set a delegating callback
     */
    internal fun setCaptureCallback(captureCallback: CameraCaptureSession.CaptureCallback?) {
        delegateCallback = captureCallback
    }
}
