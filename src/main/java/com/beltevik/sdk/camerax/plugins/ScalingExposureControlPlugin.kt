/*
 * Extends the exposure control so that, after focus locks, it replaces the auto-exposure result
 * with manual settings: higher sensitivity and a proportionally shorter exposure time. The capture
 * result from the last ExposureConverged or ExposureLocked event supplies the measured time and
 * ISO. The active Camera2 source supplies the sensor ranges, and scalingFactor picks a multiplier
 * within fixed caps. Posting that override sets needsReset, and the next expose, exposeAndFocus or
 * enableScaling assignment first posts a reset config. Nothing is scaled while enableScaling is
 * false or cesEnabled is false.
 */
package com.beltevik.sdk.camerax.plugins

import android.content.Context
import android.graphics.PointF
import android.hardware.camera2.CaptureRequest
import android.util.Range
import app.device.DeviceCapabilities
import com.beltevik.sdk.camerax.CameraSource
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.BeltevikCameraX
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.TotalCaptureResult
import com.beltevik.sdk.camerax.camera2.Camera2Config
import com.beltevik.sdk.camerax.camera2.Camera2Source
import com.beltevik.sdk.camerax.controls.ScalingExposureControl
import com.beltevik.sdk.camerax.events.CameraEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.sdk.events.CameraControlEvent
import com.beltevik.sdk.camerax.postSend
import com.beltevik.sdk.camerax.usecase.UseCase
import kotlin.math.max
import kotlin.math.min

class ScalingExposureControlPlugin(eventDispatcher: Dispatcher<Event>, lifecycleController: LifecycleController) :
    ExposureControlPlugin(eventDispatcher, lifecycleController), ScalingExposureControl {
    /**
     * Read once at construction, so later changes to the device capability aren't seen.
     */
    private var cesEnabled = DeviceCapabilities.getInstance().isCesEnabled()
    private var needsReset = false
    private var lastCaptureResult: TotalCaptureResult? = null
    /**
     * Measured exposure time in nanoseconds, the unit CaptureRequest.SENSOR_EXPOSURE_TIME uses. It
     * stays 0 until a FocusLocked event finds a stored capture result.
     */
    private var exposureTime: Long = 0
    private var sensitivity: Int = 0
    private var sensitivityRange: Range<Int>? = null
    private var exposureTimeRange: Range<Long>? = null

    override var enableScaling: Boolean = true
        set(value) {
            // Any assignment, even of the same value, first posts a pending reset before the new
            // value takes effect.
            checkIfResetNeeded()
            field = value
        }

    // Defines upper limits for sensitivity & exposure time
    private val maxSensitivityLimit = 600
    /**
     * 17 ms expressed in nanoseconds.
     */
    private val maxExposureTimeLimit = 17 * 1000 * 1000L

    /**
     * Returns 0 while the sensor ranges are unknown, which onEvent treats as no override, and 1
     * when there is no reading or the caps conflict. Example: ISO range 100..3200, time range 10
     * µs..1 s, measured 33 ms at ISO 200. Then sensitivityDelta is 0.5, maxScalingWithSensitivity
     * is 600/200 = 3, maxScalingWithExposureTime is 33/17 ≈ 1.94 and minScalingWithExposureTime is
     * 3300. There is no conflict, so the result is max(min(4, 3300, 3), max(1.94, 0.5)) = 3,
     * giving ISO 600 and 11 ms.
     */
    private val scalingFactor: Float
        get() {
            val sensitivityRange = sensitivityRange ?: return 0f
            val exposureTimeRange = exposureTimeRange ?: return 0f

            if (exposureTime == 0L || sensitivity == 0) {
                return 1f
            }

            val sensitivityDelta = sensitivityRange.lower.toFloat() / sensitivity
            val maxExposureTime = min(maxExposureTimeLimit, exposureTimeRange.upper)

            val maxAllowedSensitivity = maxSensitivityLimit.coerceAtMost(sensitivityRange.upper)
            val maxScalingWithSensitivity = maxAllowedSensitivity.toFloat() / sensitivity
            val maxScalingWithExposureTime = exposureTime.toFloat() / maxExposureTime
            val minScalingWithExposureTime = exposureTime.toFloat() / exposureTimeRange.lower

            // Gives up in two cases. One is when reaching the 17 ms cap would need more
            // sensitivity than the 600 cap allows. The other is when the factor down to the lowest
            // ISO exceeds the factor that would take exposure to the sensor minimum.
            if (maxScalingWithExposureTime > maxScalingWithSensitivity ||
                sensitivityDelta > minScalingWithExposureTime
            ) {
                return 1f
            }

            // The smallest factor that brings exposure down to the 17 ms cap, but never below the
            // factor that would drop to the lowest ISO.
            val realScalingMaxFactor = maxScalingWithExposureTime.coerceAtLeast(sensitivityDelta)
            // Upper bound on exposure scaling
            val realScalingMinFactor = 4f.coerceAtMost(
                minScalingWithExposureTime.coerceAtMost(
                    maxScalingWithSensitivity
                )
            )

            return max(realScalingMinFactor, realScalingMaxFactor)
        }

    /**
     * Posts the reset at most once per override, because the flag is cleared before sending and
     * only onEvent sets it again.
     */
    private fun checkIfResetNeeded() {
        if (needsReset) {
            needsReset = false
            eventDispatcher.postSend(
                CameraControlEvent.Custom(
                    singleConfig = listOf(Camera2Config())
                )
            )
        }
    }

    override fun expose(ctx: Context, camera: BeltevikCameraX<out UseCase<out CameraSource, *>>, point: PointF) {
        checkIfResetNeeded()
        super.expose(ctx, camera, point)
    }

    override fun exposeAndFocus(ctx: Context, camera: BeltevikCameraX<out UseCase<out CameraSource, *>>, point: PointF) {
        checkIfResetNeeded()
        super.exposeAndFocus(ctx, camera, point)
    }

    override fun onEvent(event: Event) {
        super.onEvent(event)

        // This check runs after super.onEvent, so the base listener call and the chained focus
        // still happen when scaling is off.
        if (!enableScaling || !cesEnabled) {
            return
        }

        when (event) {
            is CameraEvent.ExposureConverged, is CameraEvent.ExposureLocked -> {
                // Keeps the latest exposure result for the FocusLocked event that follows the
                // chained focus. It is never cleared, so a later FocusLocked reuses it.
                lastCaptureResult = (event as? CameraEvent.ExposureConverged)?.captureResult ?:
                        (event as? CameraEvent.ExposureLocked)?.captureResult
            }
            is CameraEvent.FocusLocked -> {
                lastCaptureResult?.let {
                    exposureTime = it.sensorExposureTime
                    sensitivity = it.sensorSensitivity

                    // Get current camera info & set sensitivity and exposure time range
                    (BeltevikCameraX.activeCamera?.source as? Camera2Source)?.cameraInfo?.let {
                            sensor ->
                        sensitivityRange = sensor.sensorSensitivityRange
                        exposureTimeRange = sensor.sensorExposureTimeRange
                    }
                }

                // Compute scaling factor dynamically
                val scalingFactor = scalingFactor

                // A factor of 1 still posts, which switches auto exposure off at the measured
                // values.
                if (scalingFactor != 0f) {
                    val exposureTimeInMilliseconds = exposureTime / 1000000

                    val message =
                        "exposure scaling factor: $scalingFactor" +
                            " (ISO:${sensitivity}->${sensitivity * scalingFactor}, " +
                            "time:${exposureTimeInMilliseconds}ms->${exposureTimeInMilliseconds / scalingFactor}ms)"

                    eventDispatcher.postSend(
                        CameraControlEvent.Custom(
                            customConfig = Camera2Config().apply {
                                put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
                                // Sensitivity goes up and time goes down by the same factor, so
                                // their product stays about the same. toInt and toLong truncate
                                // the results.
                                put(CaptureRequest.SENSOR_SENSITIVITY, (sensitivity * scalingFactor).toInt())
                                put(CaptureRequest.SENSOR_EXPOSURE_TIME, (exposureTime / scalingFactor).toLong())
                            }
                        )
                    )

                    // Marks the manual override as active, so the next expose or enableScaling
                    // change posts the reset first.
                    needsReset = true
                }
            }
        }
    }
}
