/*
 * Sends camera2 callbacks on to several receivers. Each combo forwards every method it overrides
 * to each element of its list, in list order, with the same arguments. Camera2CaptureSession uses
 * the capture combo to join its result poster with a config's converted callbacks on the repeating
 * request.
 */
package com.beltevik.sdk.camerax.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.view.Surface

/** Camera2 capture callbacks called as one. */
object Camera2CaptureCallbacks {
    /**
     * Returns the plain CaptureCallback type, so callers do not depend on the combo class. The
     * list is stored as given and is not copied.
     */
    fun createComboCallback(callbacks: List<CameraCaptureSession.CaptureCallback>): CameraCaptureSession.CaptureCallback =
        ComboCaptureCallback(callbacks)

    /**
     * An exception thrown by one callback ends the forEach, so the callbacks after it in the list
     * miss that event.
     */
    class ComboCaptureCallback(private val callbacks: List<CameraCaptureSession.CaptureCallback>) :
        CameraCaptureSession.CaptureCallback() {
        override fun onCaptureStarted(session: CameraCaptureSession, request: CaptureRequest, timestamp: Long, frameNumber: Long) =
            callbacks.forEach { it.onCaptureStarted(session, request, timestamp, frameNumber) }

        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) =
            callbacks.forEach { it.onCaptureCompleted(session, request, result) }

        override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) =
            callbacks.forEach { it.onCaptureFailed(session, request, failure) }

        // Only the methods overridden here are forwarded. Any other CaptureCallback method keeps
        // the framework's empty default.
        override fun onCaptureBufferLost(session: CameraCaptureSession, request: CaptureRequest, target: Surface, frameNumber: Long) =
            callbacks.forEach { it.onCaptureBufferLost(session, request, target, frameNumber) }

        override fun onCaptureSequenceCompleted(session: CameraCaptureSession, sequenceId: Int, frameNumber: Long) =
            callbacks.forEach { it.onCaptureSequenceCompleted(session, sequenceId, frameNumber) }

        override fun onCaptureSequenceAborted(session: CameraCaptureSession, sequenceId: Int) =
            callbacks.forEach { it.onCaptureSequenceAborted(session, sequenceId) }
    }
}

/** Capture session state callbacks: a no-op one and several called as one. */
object CameraCaptureSessionStateCallbacks {
    /**
     * With an empty list, every override loops over nothing, which gives a state callback that
     * ignores all events.
     */
    fun createNoOpCallback(): CameraCaptureSession.StateCallback = ComboSessionStateCallback(emptyList())

    /**
     * Forwards state changes the same way as the capture combo: each change goes to every callback
     * in list order, and an exception stops the rest.
     */
    class ComboSessionStateCallback(private val callbacks: List<CameraCaptureSession.StateCallback>) :
        CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) = callbacks.forEach { it.onConfigured(session) }
        override fun onConfigureFailed(session: CameraCaptureSession) = callbacks.forEach { it.onConfigureFailed(session) }
        override fun onReady(session: CameraCaptureSession) = callbacks.forEach { it.onReady(session) }
        override fun onActive(session: CameraCaptureSession) = callbacks.forEach { it.onActive(session) }
        override fun onCaptureQueueEmpty(session: CameraCaptureSession) = callbacks.forEach { it.onCaptureQueueEmpty(session) }
        override fun onClosed(session: CameraCaptureSession) = callbacks.forEach { it.onClosed(session) }
        override fun onSurfacePrepared(session: CameraCaptureSession, surface: Surface) =
            callbacks.forEach { it.onSurfacePrepared(session, surface) }
    }
}
