/*
 * Defines the closed set of camera control requests as subclasses of one sealed type, so a when
 * over them can be checked for exhaustiveness. Each request carries only the values it needs, and
 * the cancel requests carry none.
 */
package com.beltevik.sdk.camerax.internal.sdk.events

import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.RggbChannelVector
import com.beltevik.sdk.camerax.camera.Config
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.events.BaseEvent

/**
 * Contains internally handled events for CameraControl.
 */
internal sealed class CameraControlEvent : BaseEvent() {
    /**
     * Stamped with the monotonic clock when each request object is built, not when the camera
     * applies it.
     */
    override val timestamp: Long = System.nanoTime()

    class Flash(val enabled: Boolean) : CameraControlEvent()
    class Crop(val crop: Rect) : CameraControlEvent()
    class Zoom(val focalLength: Float) : CameraControlEvent()
    /**
     * The region list may be null; what null means is left to whoever handles the request.
     */
    class Focus(val focus: List<MeteringRectangle>?) : CameraControlEvent()
    class CancelFocus : CameraControlEvent()
    class Expose(val expose: List<MeteringRectangle>?) : CameraControlEvent()
    class CancelExpose : CameraControlEvent()
    /**
     * Both fields default to null, so a request may carry a transform with gains, a point, both,
     * or neither.
     */
    class WhiteBalance(
        val wb: Pair<ColorSpaceTransform, RggbChannelVector>? = null,
        val point: PointF? = null
    ) : CameraControlEvent()

    class Compensation(val compensation: Int) : CameraControlEvent()
    /**
     * Custom takes at most one optional config, and its single configs default to an empty list.
     */
    class Custom(val customConfig: Config? = null, val singleConfig: List<Config> = listOf()) :
        CameraControlEvent()

    /**
     * Unlike Custom, the repeating part here is a required list, while single configs still
     * default to empty.
     */
    class Repeating(
        val repeatingCustomConfig: List<Config>,
        val singleConfig: List<Config> = listOf()
    ) : CameraControlEvent()

    class UpdateOutputConfig(val outputConfig: OutputConfig) : CameraControlEvent()
}
