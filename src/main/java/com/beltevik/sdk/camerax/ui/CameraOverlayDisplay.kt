/*
 * Describes a camera overlay that is itself a function taking CameraRecordingEvent values, owns an
 * optional view and an identifier, and can hold nested child overlays forming a tree.
 */
package com.beltevik.sdk.camerax.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.beltevik.sdk.camerax.events.CameraRecordingEvent

interface CameraOverlayDisplay : (CameraRecordingEvent) -> Unit {

    val view : View?

    val identifier : String

    val childCameraOverlays : List<CameraOverlayDisplay>?

    fun createView(layoutInflater: LayoutInflater, root: ViewGroup?, attachToRoot: Boolean) : View?

    fun addChildCameraOverlay(overlay: CameraOverlayDisplay) : CameraOverlayDisplay

}
