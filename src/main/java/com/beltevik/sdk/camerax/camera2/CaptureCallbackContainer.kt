/*
 * Carries an existing platform CaptureCallback inside the library's CameraCaptureCallback type.
 * CaptureCallbackConverter then hands back that same object instead of wrapping it in an adapter.
 */
package com.beltevik.sdk.camerax.camera2

import android.hardware.camera2.CameraCaptureSession
import com.beltevik.sdk.camerax.camera.CameraCaptureCallback

/**
 * The private constructor leaves create as the only way to build one.
 */
class CaptureCallbackContainer private constructor(
    val captureCallback: CameraCaptureSession.CaptureCallback
) : CameraCaptureCallback() {
    companion object {
        /** Creates a [CaptureCallbackContainer] object from a [CameraCaptureSession.CaptureCallback]. */
        fun create(captureCallback: CameraCaptureSession.CaptureCallback): CaptureCallbackContainer {
            return CaptureCallbackContainer(captureCallback)
        }
    }
}
