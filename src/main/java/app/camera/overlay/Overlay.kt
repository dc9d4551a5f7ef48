package app.camera.overlay

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.beltevik.sdk.camerax.events.CameraRecordingEvent

/**
 * A layer of the camera screen: it builds its view into the camera container and is invoked with
 * every recording event.
 */
interface Overlay : (CameraRecordingEvent) -> Unit {
    fun createView(layoutInflater: LayoutInflater, parent: ViewGroup, attachToParent: Boolean): View?
}
