package com.beltevik.sdk.camerax.events

import android.graphics.PointF
import android.hardware.camera2.params.MeteringRectangle
import com.beltevik.sdk.camerax.camera.TotalCaptureResult

/**
 * A camera event.
 *
 */
sealed class CameraEvent : BaseEvent() {
    /**
     * Taken once when the event is constructed, from a monotonic clock, so compare it only with
     * other System.nanoTime readings, never with wall-clock time. CameraReady is a single shared
     * object: its timestamp is fixed when it is first used and never refreshes, and setting its
     * source through from changes it for every later dispatch of CameraReady.
     */
    override val timestamp: Long = System.nanoTime()

    /**
     * Fired when the camera is initialized and ready to use.
     */
    object CameraReady : CameraEvent()

    /**
     * Fired if the focus has been unlocked in order
     * to provide the lens with the ability to focus again
     *
     * @param rects Regions on which the focus was locked
     */
    class FocusUnlocked(
        val rects: List<MeteringRectangle>,
        val captureResult: TotalCaptureResult? = null
    ) : CameraEvent()

    /**
     * Fired when task is canceled
     * @param rects Regions on which the focus was locked
     */
    class FocusTimeout(val rects: List<MeteringRectangle>) : CameraEvent()

    /**
     * Fired if the focus has been locked
     *
     * @param rects Regions on which the focus was locked
     */
    class FocusLocked(val rects: List<MeteringRectangle>,
                      val captureResult: TotalCaptureResult? = null) : CameraEvent()

    /**
     * Fired if the lens is unable to lock the focus
     *
     * @param rects Targeted capture regions
     */
    class FocusUnableToLock(val rects: List<MeteringRectangle>,
                            val captureResult: TotalCaptureResult? = null) : CameraEvent()

    /**
     * Fired when the exposure are unlocked
     *
     * @param rects Regions on which the exposure was locked
     */
    class ExposureUnlocked(val rects: List<MeteringRectangle>) : CameraEvent()

    /**
     * Fired when the exposure of an issued capture request were to take too long
     *
     * @param rects Regions on which the exposure was locked
     */
    class ExposureTimeout(val rects: List<MeteringRectangle>) : CameraEvent()

    /**
     * Fired when the exposure of an issued capture request has been locked
     *
     * @param rects Regions on which the exposure was locked
     */
    class ExposureLocked(val rects: List<MeteringRectangle>,
                         val captureResult: TotalCaptureResult? = null) : CameraEvent()

    /**
     * Fired when the exposure of an issued capture request has converged
     * but not necessarily locked
     *
     * @param rects Regions on which the exposure was locked
     */
    class ExposureConverged(val rects: List<MeteringRectangle>,
                            val captureResult: TotalCaptureResult? = null) : CameraEvent()

    /**
     * Fired when the white balance is set
     *
     * @param point Point in preview
     */
    class WhiteBalanceSet(val point: PointF) : CameraEvent()
}
