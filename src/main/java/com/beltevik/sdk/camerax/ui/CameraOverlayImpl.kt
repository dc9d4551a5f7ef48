/*
 * Gives overlays a shared base: children are kept in a list created on first use, inflated
 * together through createChildOverlays and passed every event that invoke receives, in the order
 * they were added. Equality and hashing depend only on the runtime class, so any two instances of
 * the same subclass compare equal whatever their state.
 */
package com.beltevik.sdk.camerax.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.beltevik.sdk.camerax.events.CameraRecordingEvent

abstract class CameraOverlayImpl : CameraOverlayDisplay {

    var overlays: MutableList<CameraOverlayDisplay>? = null

    override var view : View? = null

    override val childCameraOverlays: List<CameraOverlayDisplay>?
        get() = overlays

    /**
     * Returns this parent, not the added child, so several additions can be chained on the same
     * overlay.
     */
    override fun addChildCameraOverlay(overlay: CameraOverlayDisplay): CameraOverlayDisplay {
        if(overlays == null) overlays = ArrayList()
        overlays?.add(overlay)
        return this
    }

    open fun createChildOverlays(
        layoutInflater: LayoutInflater,
        root: ViewGroup?,
        attachToRoot: Boolean
    ) {
        overlays?.run {
            forEach { overlay ->
                overlay.createView(layoutInflater, root, attachToRoot)
            }
        }
    }

    override fun invoke(event: CameraRecordingEvent) {
        childCameraOverlays?.forEach {
            it.invoke(event)
        }
    }

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CameraOverlayImpl

        if (javaClass.name != other.javaClass.name) return false

        return true
    }

    override fun hashCode(): Int {
        return javaClass.name.hashCode()
    }

    fun saveVisibility(view: View?, visibility: Int) {
        view?.visibility = visibility
    }

}
