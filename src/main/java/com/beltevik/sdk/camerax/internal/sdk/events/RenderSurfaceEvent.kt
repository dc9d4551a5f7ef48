/*
 * Announces a render surface texture with its width and height, stamped with System.nanoTime at
 * creation.
 */
package com.beltevik.sdk.camerax.internal.sdk.events

import android.graphics.SurfaceTexture
import com.beltevik.sdk.camerax.events.BaseEvent

data class RenderSurfaceEvent(
    val surface: SurfaceTexture,
    val width: Int,
    val height: Int
) : BaseEvent() {
    override val timestamp: Long = System.nanoTime()
}
