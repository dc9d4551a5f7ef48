/*
 * Describes the active camera setup: its id, the requested resolution against the size actually
 * captured, sensor orientation, lens facing and frame rate range. The three sensor flags start
 * false and are mutable, so they get set after construction.
 */
package com.beltevik.sdk.camerax.internal.sdk.events

import android.util.Range
import app.lansator.core.ImageSize
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.events.BaseEvent

internal class CameraMetaEvent(
    val cameraId: String?,
    val targetResolution: ImageResolution,
    val actualCaptureSize: ImageSize,
    val cameraSensorOrientation: Int,
    val lensFacing: Int,
    val cameraFrameRate: Range<Int>?
) : BaseEvent() {
    internal var hasGravity: Boolean = false
    internal var hasMagnetometer: Boolean = false
    internal var hasAccelerometer: Boolean = false
    override val timestamp: Long = System.nanoTime()
}
