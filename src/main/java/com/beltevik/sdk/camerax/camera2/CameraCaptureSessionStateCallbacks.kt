/*
 * Collapses a list of session state callbacks into one: an empty list gives a no-op, a single
 * element is returned as is, and anything longer is wrapped in a combo.
 */
package com.beltevik.sdk.camerax.camera2

import android.hardware.camera2.CameraCaptureSession

fun List<CameraCaptureSession.StateCallback>.createComboCallback(): CameraCaptureSession.StateCallback {
    if (isEmpty()) {
        return CameraCaptureSessionStateCallbacks.createNoOpCallback()
    } else if (size == 1) {
        return this.first()
    }
    return CameraCaptureSessionStateCallbacks.ComboSessionStateCallback(this)
}
