/*
 * Presents one object for both capture and exposure control by forwarding each call to one of two
 * plugins it registers with itself. Recording calls go to the capture plugin through its
 * LansatorCaptureControl view, while focus, exposure, white balance, torch, crop and focal length
 * calls go to the scaling exposure plugin. Listeners are not held here; each get and set reaches
 * straight into the owning plugin. During setup it appends a capture output sized by
 * captureResolution, so that value must be chosen before setup runs.
 */
package com.beltevik.sdk.camerax.internal.fabrics

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import com.beltevik.sdk.camerax.CameraSource
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.BeltevikCameraX
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.Plugin
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.camera2.Camera2OutputConfig
import com.beltevik.sdk.camerax.controls.CameraControl
import com.beltevik.sdk.camerax.controls.LansatorCaptureControl
import com.beltevik.sdk.camerax.controls.ScalingExposureControl
import com.beltevik.sdk.camerax.events.CameraEvent
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.fabrics.BaseFabric
import com.beltevik.sdk.camerax.internal.plugins.lansator.LansatorCapturePlugin
import com.beltevik.sdk.camerax.internal.plugins.lansator.LansatorRecordingMode
import com.beltevik.sdk.camerax.plugins.ScalingExposureControlPlugin
import com.beltevik.sdk.camerax.usecase.UseCase
import java.io.File

/**
 * Fabric combining a [ScalingExposureControlPlugin] with a Lansator capture plugin.
 *
 */
class CarLansatorFabric(eventDispatcher: Dispatcher<Event>,
                     lifecycleController: LifecycleController,
                     private val exposureControlPlugin: ScalingExposureControlPlugin =
                             ScalingExposureControlPlugin(eventDispatcher, lifecycleController),
                     private val capturePlugin: Plugin =
                             LansatorCapturePlugin(eventDispatcher, lifecycleController)) :
        BaseFabric(eventDispatcher, lifecycleController), ScalingExposureControl, CameraControl, LansatorCaptureControl {

    /**
     * This cast is unchecked: a capturePlugin passed in must also implement LansatorCaptureControl,
     * or constructing the fabric throws ClassCastException. Initializers run in declaration order,
     * so this is set before the init block runs.
     */
    private val captureControl = capturePlugin as LansatorCaptureControl

    /**
     * Runs after captureControl is assigned, so a capture plugin that fails the cast throws before
     * either plugin is passed to plus. The exposure plugin is passed first, then the capture
     * plugin.
     */
    init {
        // register plugins to the set
        plus(exposureControlPlugin).plus(capturePlugin)
    }

    /**
     * create always uses the default plugins, both built from the same dispatcher and lifecycle
     * controller as the fabric.
     */
    companion object {

        /**
         * Create and return the CarLansatorFabric
         *
         * @param [eventDispatcher] Event dispatcher used to communicate with the core
         */
        @JvmStatic
        fun create(eventDispatcher: Dispatcher<Event>,
                   lifecycleController: LifecycleController
        ) = CarLansatorFabric(eventDispatcher, lifecycleController)
    }

    ///////////////////////////////////////////
    //// CaptureControl
    ///////////////////////////////////////////

    override var captureResolution: ImageResolution = LansatorFabric.getDefaultCaptureResolution()

    /**
     * Both calls go to the cast plugin; the fabric keeps no recording state of its own, so
     * recording always reflects the plugin.
     */
    override fun startCapture(target: File) = captureControl.startCapture(target)

    override fun stopCapture() = captureControl.stopCapture()

    override val recording: Boolean get() = captureControl.recording

    /**
     * Reading returns whatever the capture plugin currently holds, and assigning null clears the
     * plugin's listener the same way.
     */
    override var recordingListener: ((CameraRecordingEvent) -> Unit)?
        get() = captureControl.recordingListener

        set(listener) {
            captureControl.recordingListener = listener
        }

    /**
     * Forwarded unchanged to the capture plugin; the fabric does not remember the mode.
     */
    override fun setRecordingMode(recordingMode: LansatorRecordingMode) =
            captureControl.setRecordingMode(recordingMode)

    ////////////////////////////////
    //// ScalingExposureControl
    ////////////////////////////////

    override var enableScaling
        get() = exposureControlPlugin.enableScaling
        set(enable) { exposureControlPlugin.enableScaling = enable}

    /**
     * This and each exposure member below, like enableScaling above, delegate to the scaling
     * plugin with unchanged arguments.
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
     * Stored only in the exposure plugin; the fabric forwards both reads and writes.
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
     * The interface's setup fills the set first, then one capture entry is appended to the same
     * mutable set.
     */
    override fun setup(cameraInfo: CameraInfo, outputConfigurations: MutableSet<OutputConfig>) {
        super.setup(cameraInfo, outputConfigurations)

        // add the capture output configuration
        outputConfigurations.add(Camera2OutputConfig().apply {
                // Marks the appended entry as a capture output.
                captureOutput = true
                // captureResolution is read here, at setup time, so changing it afterwards does
                // not resize an output already added; set it before setup for the value to apply.
                size = captureResolution
        })
    }
}
