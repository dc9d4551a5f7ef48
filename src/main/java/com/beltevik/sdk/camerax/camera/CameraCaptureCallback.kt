/*
 * The capture callback base has empty defaults, so subclasses override only the events they need.
 * The combo sends each completed result or failure to every callback in its list, in list order.
 */
package com.beltevik.sdk.camerax.camera

import android.hardware.camera2.CaptureFailure

/** Receives the results of capture requests. */
abstract class CameraCaptureCallback {
    open fun onCaptureCompleted(result: TotalCaptureResult) {}
    open fun onCaptureFailed(failure: CaptureFailure) {}
}

object CameraCaptureCallbacks {
    /** Several callbacks called as one. */
    class ComboCameraCaptureCallback(val callbacks: List<CameraCaptureCallback>) : CameraCaptureCallback() {
        override fun onCaptureCompleted(result: TotalCaptureResult) = callbacks.forEach { it.onCaptureCompleted(result) }
        override fun onCaptureFailed(failure: CaptureFailure) = callbacks.forEach { it.onCaptureFailed(failure) }
    }
}
