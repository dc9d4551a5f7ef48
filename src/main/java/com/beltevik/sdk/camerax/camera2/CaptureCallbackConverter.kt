/*
 * Turns one library callback, possibly a tree of nested combos, into a single platform
 * CaptureCallback. flattenCallbacks walks the tree depth-first and appends leaves in order.
 * Containers are unwrapped to their stored platform callback and all other callbacks are wrapped
 * in CaptureCallbackAdapter. toCaptureCallback then returns a lone leaf directly or passes the
 * whole list to Camera2CaptureCallbacks.createComboCallback.
 */
package com.beltevik.sdk.camerax.camera2

import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import com.beltevik.sdk.camerax.camera.CameraCaptureCallback
import com.beltevik.sdk.camerax.camera.CameraCaptureCallbacks.ComboCameraCaptureCallback

// Converts CameraCaptureCallback objects into Camera2 capture callbacks.
object CaptureCallbackConverter {
    private fun flattenCallbacks(callback: CameraCaptureCallback, list: MutableList<CaptureCallback>) {
        if (callback is ComboCameraCaptureCallback) {
            val callbacks = callback.callbacks
            for (cb in callbacks) {
                // Recursing in list order keeps sibling order. For example, combo(A,
                // combo(container(X), B)) flattens to [adapter(A), X, adapter(B)].
                flattenCallbacks(cb, list)
            }
        } else if (callback is CaptureCallbackContainer) {
            list.add(callback.captureCallback)
        } else {
            list.add(CaptureCallbackAdapter(callback))
        }
    }

    fun toCaptureCallback(cameraCaptureCallback: CameraCaptureCallback): CaptureCallback {
        val flattenedList = ArrayList<CaptureCallback>()
        flattenCallbacks(cameraCaptureCallback, flattenedList)
        // A single leaf is returned without an extra combo layer, so a plain container comes back
        // as its original platform callback.
        return if (flattenedList.size == 1) {
            flattenedList[0]
        } else {
            Camera2CaptureCallbacks.createComboCallback(flattenedList)
        }
    }
}
