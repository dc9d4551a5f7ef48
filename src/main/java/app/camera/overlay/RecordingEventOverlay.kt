/*
 * Base for overlays that react to camera recording events: invoke passes each event to
 * onRecordingEvent, which by default relays it to every overlay in eventListeners and does nothing
 * while the list is null.
 */
package app.camera.overlay

import android.view.View
import com.beltevik.sdk.camerax.events.CameraRecordingEvent

abstract class RecordingEventOverlay : Overlay {
    var eventListeners: MutableList<Overlay>? = null
    lateinit var view: View

    /**
     * Equality and hash depend only on the class, so any two instances of one subclass count as
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        return javaClass.name == (other as RecordingEventOverlay).javaClass.name
    }

    override fun hashCode(): Int {
        return javaClass.name.hashCode()
    }

    open fun onRecordingEvent(event: CameraRecordingEvent) {
        if (eventListeners != null) {
            for (overlay in eventListeners!!) {
                overlay(event)
            }
        }
    }

    override fun invoke(event: CameraRecordingEvent) {
        onRecordingEvent(event)
    }
}
