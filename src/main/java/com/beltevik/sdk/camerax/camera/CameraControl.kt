/*
 * Declares the operations a camera control offers. Through its nested listener, it hands its
 * requests back as one-off capture configs, as updates to the repeating request, or as a whole new
 * session config.
 */
package com.beltevik.sdk.camerax.camera

import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.RggbChannelVector
import com.beltevik.sdk.camerax.EventListener
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera2.Camera2SessionConfig

/** Low-level control of one open camera: 3A regions and triggers, torch, flash, zoom, white balance. */
interface CameraControl : EventListener, LifecycleController.LifecycleKnower {
    var flashMode: FlashMode
    val isTorchOn: Boolean
    val isFocusLocked: Boolean
    /**
     * Each flag chooses whether its trigger, the autofocus trigger or the auto-exposure precapture
     * trigger, is cancelled.
     */
    fun cancelAfAeTrigger(cancelAfTrigger: Boolean, cancelAePrecaptureTrigger: Boolean)
    fun enableTorch(torch: Boolean)
    fun expose(rectangles: List<MeteringRectangle>)
    fun focus(rectangles: List<MeteringRectangle>)
    fun setCropRegion(crop: Rect?)
    fun setFocalLength(focalLength: Float?)
    fun triggerAePrecapture()
    fun triggerAf()
    fun whiteBalance(adjustedWhiteBalance: Pair<ColorSpaceTransform, RggbChannelVector>?, point: PointF?)

    /** Told of the requests and session config the control wants issued. */
    interface ControlUpdateListener {
        // Receives configs that are to be sent once as capture requests; the next method receives
        // configs that are merged into the repeating request.
        fun onCameraControlCaptureRequests(captureConfigs: List<Config>)
        fun onCameraControlRepeatingUpdateSessionConfig(captureConfigs: List<Config>)
        fun onCameraControlUpdateSessionConfig(sessionConfig: Camera2SessionConfig)
    }
}
