/*
 * Turns camera and recording outcomes into analytics records. The recording start goes to the
 * event queue as a snapshot enriched with the capture settings; every other call builds a
 * CameraEvent2 through its factory, fills a few fields and logs it through LogFlags.instance.
 */
package com.beltevik.sdk.camerax.analytics

import app.render.queue.analytics.AnalyticsSettings
import com.beltevik.sdk.camerax.camera.LensFacing

class AnalyticsLogger {

    fun logRecordingStart(
        result: String,
        captureMode: String,
        cameraHiRes: String,
        cameraFullDof: Int = 0,
        cameraBurstShots: Int = 0,
        imageCount: Int = 0,
        frameCount: Int = 0,
        autoFocusDepth: Double = 0.0
    ) {
        // Keyed by result under RECORDING; numeric arguments left at their 0 defaults are still
        // passed to the enricher.
        AnalyticsSettings.getEventQueue().logSnapshot(
                AnalyticsSettings.eventKey("RECORDING", result),
                ResultEnricher(
                        captureMode,
                        cameraHiRes,
                        cameraFullDof,
                        cameraBurstShots,
                        imageCount,
                        frameCount,
                        autoFocusDepth
                )
        )
    }

    fun logRecording(
        key: String,
        frameCount: Int,
        recWidth: Int,
        recHeight: Int,
        previewWidth: Int,
        previewHeight: Int
    ) {
        // Lens index -1 keeps lf out of the output, since appendMore writes it only above -1.
        CameraEvent2.createRecordingEvent(-1, key).let {
            it.key = "RECORDING"
            it.frameCount = frameCount
            it.videoSize = AnalyticsSettings.sizeKey(recWidth, recHeight)
            it.previewSize = AnalyticsSettings.sizeKey(previewWidth, previewHeight)
            AnalyticsSettings.LogFlags.instance.log(it)
        }
    }

    /** A finished recording, tagged with [key]: its stop code and reason, frame figures and size. */
    fun logRecording(
        key: String,
        result: String,
        reason: String,
        invalidFrames: Int,
        frameCount: Int,
        recWidth: Int,
        recHeight: Int,
        frameRate: Double = 0.0
    ) {
        CameraEvent2.createRecordingEvent(-1, key).let {
            it.frameCount = frameCount
            // Invalid frames travel in the imageCount field and are written only when above 0.
            it.imageCount = invalidFrames
            it.videoSize = AnalyticsSettings.sizeKey(recWidth, recHeight)
            // Formatted in the default locale with one decimal: result OK, reason user and rate
            // 29.97 give "OK user 30.0fps".
            it.resolution = "$result $reason ${"%.1f".format(frameRate)}fps"
            AnalyticsSettings.LogFlags.instance.log(it)
        }
    }

    /** A recording that could not be finished, tagged with [key]: its fault code and message. */
    fun logRecording(key: String, faultCode: String, message: String) {
        CameraEvent2.createRecordingEvent(-1, key).let {
            // Fault code and message share the resolution field, separated by a space.
            it.resolution = "$faultCode $message"
            AnalyticsSettings.LogFlags.instance.log(it)
        }
    }

    fun logCameraOpen(lensFacing: LensFacing) {
        // The enum ordinal is logged as the lens index, so reordering LensFacing changes the
        // recorded values.
        val lensIndex: Int = lensFacing.ordinal
        val event: CameraEvent2 = CameraEvent2.createCameraEvent(lensIndex, true)

        AnalyticsSettings.LogFlags.instance.log(event)
    }


    fun logCameraClose(lensFacing: LensFacing) {
        val lensIndex: Int = lensFacing.ordinal
        val event: CameraEvent2 = CameraEvent2.createCameraEvent(lensIndex, false)

        AnalyticsSettings.LogFlags.instance.log(event)
    }
}
