/*
 * Bundles one camera frame with its capture result and the sensor events gathered for it into a
 * single event, exposing the frame's image and metadata directly and taking the frame's timestamp
 * as its own.
 */
package com.beltevik.sdk.camerax.internal.sdk.events

import com.beltevik.sdk.camerax.camera.TotalCaptureResult
import com.beltevik.sdk.camerax.events.BaseEvent
import com.beltevik.sdk.common.ext.LansatorCameraFrame
import beltevik.vislib.SensorEvent

internal class CameraBundleEvent(
    frame: LansatorCameraFrameEvent,
    val captureResult: TotalCaptureResult,
    val sensorEvents: List<SensorEvent>
) : BaseEvent() {
    val lansatorCameraFrame: LansatorCameraFrame = frame.lansatorCameraFrame
    val metaData = frame.metaData
    override val timestamp: Long = frame.timestamp
}
