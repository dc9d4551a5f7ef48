/*
 * Gives one object for exposure control and frame computing by registering an exposure plugin and
 * a compute plugin and forwarding each control call to one of them. Focus, exposure, white
 * balance, torch, crop and focal length go to the exposure plugin; the compute listener and the
 * intercepting switch go to the compute plugin. Setup adds a capture output of fixed size next to
 * whatever the interface's setup supplied.
 */
package com.beltevik.sdk.camerax.internal.fabrics

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import com.beltevik.sdk.camerax.CameraSource
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.BeltevikCameraX
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.camera2.Camera2OutputConfig
import com.beltevik.sdk.camerax.controls.CameraControl
import com.beltevik.sdk.camerax.controls.ComputeControl
import com.beltevik.sdk.camerax.events.CameraEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.fabrics.BaseFabric
import com.beltevik.sdk.camerax.internal.plugins.compute.ComputePlugin
import com.beltevik.sdk.camerax.plugins.ExposureControlPlugin
import com.beltevik.sdk.camerax.usecase.UseCase
import java.nio.ByteBuffer

/**
 * Fabric combining an [ExposureControlPlugin] with a [ComputePlugin].
 *
 */
class ComputeFabric(
        eventDispatcher: Dispatcher<Event>,
        lifecycleController: LifecycleController,
        private val exposureControlPlugin: ExposureControlPlugin = ExposureControlPlugin(eventDispatcher, lifecycleController),
        private val computePlugin: ComputePlugin = ComputePlugin(eventDispatcher, lifecycleController)
)
    : BaseFabric(eventDispatcher, lifecycleController), CameraControl, ComputeControl {
    /**
     * The exposure plugin is passed to plus before the compute plugin; both default to instances
     * built on the fabric's own dispatcher and lifecycle controller.
     */
    init {
        // register plugins in a set
        plus(exposureControlPlugin).plus(computePlugin)
    }

    /**
     * create always uses those default plugins; pass plugins to the constructor to substitute
     * them.
     */
    companion object {
        /**
         * Create and return the ComputeFabric
         *
         * @param [eventDispatcher] Event dispatcher used to communicate with the core
         */
        @JvmStatic
        fun create(eventDispatcher: Dispatcher<Event>, lifecycleController: LifecycleController) =
                ComputeFabric(eventDispatcher, lifecycleController)
    }

    /**
     * This and each following exposure member forward their arguments unchanged; the fabric adds
     * no checks or state.
     */
    override fun whiteBalance(point: PointF) = exposureControlPlugin.whiteBalance(point)

    override fun cancelExpose() = exposureControlPlugin.cancelExpose()

    override fun cancelFocus() = exposureControlPlugin.cancelFocus()

    override fun compensate(compensationStep: Int) = exposureControlPlugin.compensate(compensationStep)

    override fun enableTorch(torch: Boolean) = exposureControlPlugin.enableTorch(torch)

    override fun expose(ctx: Context, camera: BeltevikCameraX<out UseCase<out CameraSource, *>>, point: PointF) =
            exposureControlPlugin.expose(ctx, camera, point)

    override fun exposeAndFocus(ctx: Context, camera: BeltevikCameraX<out UseCase<out CameraSource, *>>, point: PointF) =
            exposureControlPlugin.exposeAndFocus(ctx, camera, point)

    override fun focus(ctx: Context, camera: BeltevikCameraX<out UseCase<out CameraSource, *>>, point: PointF) =
            exposureControlPlugin.focus(ctx, camera, point)

    /**
     * Reads and writes reach the exposure plugin directly, so a listener set on the plugin itself
     * is also what this getter returns.
     */
    override var controlListener: ((CameraEvent) -> Unit)?
        get() = exposureControlPlugin.controlListener

        set(listener) {
            exposureControlPlugin.controlListener = listener
        }

    override fun resetWhiteBalance() = exposureControlPlugin.resetWhiteBalance()

    override fun setCropRegion(crop: Rect) = exposureControlPlugin.setCropRegion(crop)

    override fun setFocalLength(focalLength: Float) = exposureControlPlugin.setFocalLength(focalLength)

    /**
     * The interface's setup runs first; the capture entry is appended afterwards to the same
     * mutable set.
     */
    override fun setup(cameraInfo: CameraInfo, outputConfigurations: MutableSet<OutputConfig>) {
        super.setup(cameraInfo, outputConfigurations)
        // add a 1920x1080 capture output configuration
        outputConfigurations.add(Camera2OutputConfig().apply {
                // Flags the appended entry as a capture output.
                captureOutput = true
                // The size is fixed: unlike CarLansatorFabric there is no captureResolution property,
                // so every setup adds a 1920x1080 capture output.
                size = ImageResolution.TARGET_1920x1080
        })
    }

    /**
     * The listener is a suspend function given the image buffer, its width, height and buffer
     * size; it lives only in the compute plugin, and assigning null clears it there.
     */
    override var computeListener: (suspend (image: ByteBuffer, width: Int, height: Int, bufferSize: Int) -> Unit)?
        get() = computePlugin.computeListener

        set(listener) {
            computePlugin.computeListener = listener
        }

    /**
     * Forwarded both ways to the compute plugin; the fabric keeps no copy of the flag.
     */
    override var interceptingEnabled: Boolean
        get() = computePlugin.interceptingEnabled
        set(intercept) {computePlugin.interceptingEnabled = intercept}
}
