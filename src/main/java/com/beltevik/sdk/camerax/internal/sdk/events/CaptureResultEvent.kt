/*
 * Wraps a capture result as an event timed by its sensor timestamp, read lazily on first access,
 * with toString limited to the wrapped result.
 */
package com.beltevik.sdk.camerax.internal.sdk.events

import com.beltevik.sdk.camerax.camera2.Camera2TotalCaptureResult
import com.beltevik.sdk.camerax.events.BaseEvent

data class CaptureResultEvent(val captureResult: Camera2TotalCaptureResult) : BaseEvent() {
    override val timestamp: Long by lazy { captureResult.sensorTimestamp }

    override fun toString(): String {
        return "CaptureResultEvent(captureResult=$captureResult)"
    }
}
