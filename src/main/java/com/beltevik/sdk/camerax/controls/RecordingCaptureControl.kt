/*
 * Capture control that records to a file between start and stop, reporting events to a listener.
 */
package com.beltevik.sdk.camerax.controls

import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import java.io.File

interface RecordingCaptureControl : CaptureControl {

    val recording : Boolean
    var recordingListener : ((CameraRecordingEvent) -> Unit)?

    fun startCapture(target: File)
    fun stopCapture()
}
