/*
 * Camera analytics event in the CAMERA category with an optional tag. Factory methods set the key,
 * a fixed camera type and the lens index; appendMore then writes each populated field as a short
 * code, skipping zero counts, null strings and a lens index of -1 or below.
 */
package com.beltevik.sdk.camerax.analytics

import android.os.Build
import app.device.DeviceCapabilities
import app.render.queue.analytics.AnalyticsEvent

class CameraEvent2: AnalyticsEvent {

    companion object EventFactory {
        fun createCameraEvent(lensIndex: Int, open: Boolean): CameraEvent2 {
            val event = CameraEvent2()
            event.key = if (open) "CAMERA_OPEN" else "CAMERA_CLOSE"
            event.cameraType = 3
            event.lensFacing = lensIndex

            return event
        }

        /**
         * The tag goes to the superclass constructor; createCameraEvent builds untagged events.
         */
        fun createRecordingEvent(lensIndex: Int, tag: String?): CameraEvent2 {
            val event = CameraEvent2(tag)
            event.key = "RECORDING"
            event.cameraType = 3
            event.lensFacing = lensIndex

            return event
        }
    }

    var key: String? = null

    var cameraType: Int = 0

    var lensFacing: Int = 0

    var audioCodec: String? = null

    /**
     * Camera resolution
     */
    var videoSize: String? = null

    /**
     * Preview resolution
     */
    var previewSize: String? = null

    var imageCount: Int = 0

    var frameCount: Int = 0

    var frameWidth: Int = 0

    var resolution: String? = null

    var autoFocusDistance: Double = 0.0

    constructor(): super("CAMERA", null)

    constructor(tag: String?): super("CAMERA", tag)

    override fun appendMore(buffer: StringBuilder) {
        if (cameraType > 0) {
            appendNext(buffer, "ct", cameraType)
        }
        // Lens index 0 is written; only -1 or lower is left out.
        if (lensFacing > -1) {
            appendNext(buffer, "lf", lensFacing)
        }
        audioCodec?.let {
            appendNext(buffer, "ac", it)
        }
        videoSize?.let {
            appendNext(buffer, "vs", it)
        }
        previewSize?.let {
            appendNext(buffer, "ps", it)
        }

        if (imageCount > 0) {
            appendNext(buffer, "ic", imageCount)
        }
        if (frameCount > 0) {
            appendNext(buffer, "fc", frameCount)
        }
        if (frameWidth > 0) {
            appendNext(buffer, "fw", frameWidth)
        }
        resolution?.let {
            appendNext(buffer, "rs", it)
        }
        // Written as text, and only for distances above zero.
        if (autoFocusDistance > 0) {
            appendNext(buffer, "af", autoFocusDistance.toString())
        }
        // Only a RECORDING_START key adds the feature flags, as name,1/0 pairs joined by
        // semicolons (a=true, b=false give "a,1;b,0"), and the manufacturer lowercased in the
        // default locale.
        if (key == "RECORDING_START") {
            val buff = StringBuilder()
            var sep = ""
            // The loop's key shadows the event's key property.
            for ((key, value) in DeviceCapabilities.getInstance().featureFlags) {
                buff.append(sep).append(key).append(",").append(if (value) "1" else "0")
                sep = ";"
            }
            appendNext(buffer, "fe", buff.toString())
            appendNext(buffer, "ma", Build.MANUFACTURER.toLowerCase())
        }
    }
}
