/*
 * Turns camera control calls into CameraControlEvents, each tagged with this plugin's class, and
 * sends them through the event dispatcher. It also reacts to the events that come back, so it can
 * chain steps that depend on camera feedback. Expose-then-focus keeps its metering rectangle until
 * an ExposureConverged or ExposureLocked event arrives, and only then sends the focus request.
 * White balance keeps the tapped point until the next CameraBundleEvent, samples that frame's
 * colour on a background dispatcher, and sends the computed gains. Every CameraEvent is also
 * passed to controlListener on the main dispatcher.
 */
package com.beltevik.sdk.camerax.plugins

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.params.MeteringRectangle
import com.beltevik.sdk.camerax.CameraSource
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.BeltevikCameraX
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.controls.CameraControl
import com.beltevik.sdk.camerax.events.CameraEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.events.from
import com.beltevik.sdk.camerax.internal.sdk.events.CameraBundleEvent
import com.beltevik.sdk.camerax.internal.sdk.events.CameraControlEvent
import com.beltevik.sdk.camerax.internal.utils.WhiteBalanceUtils
import com.beltevik.sdk.camerax.launchSend
import com.beltevik.sdk.camerax.usecase.UseCase
import com.beltevik.sdk.camerax.utils.SnapShot
import com.beltevik.sdk.camerax.utils.buildMeteringRectangle
import kotlinx.coroutines.Dispatchers

open class ExposureControlPlugin(eventDispatcher: Dispatcher<Event>, lifecycleController: LifecycleController) :
    BasePlugin(eventDispatcher, lifecycleController), CameraControl {

    @Deprecated("Do not use")
    companion object {
        const val meteringRectangleSize = 0.05
        const val touchAreaSize = 100
    }

    /**
     * Only exposeAndFocus sets this, and it is cleared once its Focus event is sent. A plain
     * expose leaves it alone, so a rectangle still pending from exposeAndFocus is used at the next
     * exposure convergence.
     */
    private var pendingMeteringRectangle: MeteringRectangle? = null

    /**
     * Tap point waiting for a frame. The next CameraBundleEvent consumes it, so only the last
     * whiteBalance call before that frame counts.
     */
    private var pendingWhiteBalancePoint: PointF? = null

    /**
     * Invoked on Dispatchers.Main for every CameraEvent that reaches onEvent.
     */
    override var controlListener: ((CameraEvent) -> Unit)? = null

    override fun expose(ctx: Context, camera: BeltevikCameraX<out UseCase<out CameraSource, *>>, point: PointF) {
        eventDispatcher.launchSend(
            from(
                CameraControlEvent.Expose(
                    listOf(
                        buildMeteringRectangle(
                            camera.source as CameraSource,
                            ctx,
                            point,
                            meteringRectangleSize,
                            MeteringRectangle.METERING_WEIGHT_MAX
                        )
                    )
                ), ExposureControlPlugin::class.java
            )
        )
    }

    /**
     * Stores the rectangle before sending Expose, so onEvent can send Focus on the same region
     * once exposure converges or locks. A second call before then replaces the first rectangle.
     */
    override fun exposeAndFocus(ctx: Context, camera: BeltevikCameraX<out UseCase<out CameraSource, *>>, point: PointF) {
        pendingMeteringRectangle =
            buildMeteringRectangle(
                camera.source as CameraSource,
                ctx,
                point,
                meteringRectangleSize,
                MeteringRectangle.METERING_WEIGHT_MAX
            )

        eventDispatcher.launchSend(
            from(
                CameraControlEvent.Expose(listOf(pendingMeteringRectangle!!)),
                ExposureControlPlugin::class.java
            )
        )
    }

    override fun enableTorch(torch: Boolean) {
        eventDispatcher.launchSend(from(CameraControlEvent.Flash(torch), ExposureControlPlugin::class.java))
    }

    override fun compensate(compensationStep: Int) {
        eventDispatcher.launchSend(
            from(
                CameraControlEvent.Compensation(
                    compensation = compensationStep
                ), ExposureControlPlugin::class.java
            )
        )
    }

    override fun cancelExpose() {
        eventDispatcher.launchSend(from(CameraControlEvent.CancelExpose(), ExposureControlPlugin::class.java))
    }

    override fun focus(ctx: Context, camera: BeltevikCameraX<out UseCase<out CameraSource, *>>, point: PointF) {
        eventDispatcher.launchSend(
            from(
                CameraControlEvent.Focus(
                    listOf(
                        buildMeteringRectangle(
                            camera.source as CameraSource,
                            ctx,
                            point,
                            meteringRectangleSize,
                            MeteringRectangle.METERING_WEIGHT_MAX
                        )
                    )
                ), ExposureControlPlugin::class.java
            )
        )
    }

    override fun cancelFocus() {
        eventDispatcher.launchSend(from(CameraControlEvent.CancelFocus(), ExposureControlPlugin::class.java))
    }

    override fun whiteBalance(point: PointF) {
        // Execute after receiving frame
        pendingWhiteBalancePoint = point
    }

    /**
     * Sends WhiteBalance with no transform or point, unlike the sampled request that onEvent
     * builds.
     */
    override fun resetWhiteBalance() {
        eventDispatcher.launchSend(from(CameraControlEvent.WhiteBalance(), ExposureControlPlugin::class.java))
    }

    override fun setCropRegion(crop: Rect) {
        eventDispatcher.launchSend(from(CameraControlEvent.Crop(crop), ExposureControlPlugin::class.java))
    }

    override fun setFocalLength(focalLength: Float) {
        eventDispatcher.launchSend(
            from(
                CameraControlEvent.Zoom(focalLength = focalLength),
                ExposureControlPlugin::class.java
            )
        )
    }

    override fun onEvent(event: Event) {
        // Child plugins see the event first, before the listener or any chained request.
        super.onEvent(event)

        if (event is CameraEvent) {
            // Reads the property once, so the coroutine calls the listener captured here even if
            // controlListener is changed or cleared before the coroutine runs.
            val listener = controlListener
            if (listener != null) {
                eventDispatcher.launch(Dispatchers.Main) {
                    listener(event)
                }
            }

            // Either convergence or lock ends the exposure step that exposeAndFocus started.
            if (event is CameraEvent.ExposureConverged || event is CameraEvent.ExposureLocked) {
                // Trigger focus after exposure completes
                if (pendingMeteringRectangle != null) {
                    eventDispatcher.launchSend(
                        from(
                            CameraControlEvent.Focus(
                                listOf(pendingMeteringRectangle!!)
                            ),
                            ExposureControlPlugin::class.java
                        )
                    )

                    // Cleared so that later convergence events don't repeat the focus request.
                    pendingMeteringRectangle = null
                }
            }
        } else if (event is CameraBundleEvent) {
            val pendingPoint = pendingWhiteBalancePoint

            if (pendingPoint != null) {
                // Cleared before the background work starts, so frames that arrive during sampling
                // don't start a second sample for the same point.
                pendingWhiteBalancePoint = null

                val snapShot = SnapShot(event.lansatorCameraFrame)
                // Bitmap conversion and colour averaging run on Dispatchers.Default, outside the
                // onEvent call.
                launch(Dispatchers.Default) {
                    val bitmap =
                        snapShot.toRotatedBitmap()
                    // Averages a touchAreaSize square, 100 by 100, around the tap point in the
                    // rotated bitmap.
                    val sampledColor =
                        WhiteBalanceUtils.averageColor(
                            source = bitmap,
                            centerX = pendingPoint.x,
                            centerY = pendingPoint.y,
                            width = touchAreaSize,
                            height = touchAreaSize
                        )
                    // The bitmap is recycled as soon as the colour is read; nothing uses it after
                    // this line.
                    bitmap.recycle()

                    val gains = event.captureResult.colorCorrectionGains
                    val transform = event.captureResult.correctionTransform

                    // Derives channel gains from the frame's current gains and the sampled colour.
                    // A null result means no request is sent.
                    val rggbChannelVector =
                        WhiteBalanceUtils.gainsForColor(gains, sampledColor)

                    if (rggbChannelVector != null) {
                        // The frame's colour correction transform is paired with the new gains and
                        // sent together with the point.
                        eventDispatcher.launchSend(
                            from(
                                CameraControlEvent.WhiteBalance(
                                    wb = transform to rggbChannelVector,
                                    point = pendingPoint
                                ),
                                ExposureControlPlugin::class.java
                            )
                        )
                    }
                }
            }
        }
    }
}
