/*
 * Assembles a lansator capture fabric from an exposure plugin and a capture plugin, forwarding the
 * scaling-exposure, camera and capture control interfaces to them. Construction registers both
 * plugins. Setup then lets the base fabric fill the shared output set before appending one capture
 * output sized from captureResolution. The companion supplies a factory for Java callers and the
 * default resolution.
 */
package com.beltevik.sdk.camerax.internal.fabrics

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.Plugin
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.camera2.Camera2OutputConfig
import com.beltevik.sdk.camerax.controls.CameraControl
import com.beltevik.sdk.camerax.controls.LansatorCaptureControl
import com.beltevik.sdk.camerax.controls.ScalingExposureControl
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.fabrics.BaseFabric
import com.beltevik.sdk.camerax.internal.plugins.lansator.LansatorCapturePlugin
import com.beltevik.sdk.camerax.plugins.ScalingExposureControlPlugin

/**
 * A fabric for capturing lansator images. By default the exposure control plugin
 * is created with scaling disabled.
 */
class LansatorFabric(
    eventDispatcher: Dispatcher<Event>,
    lifecycleController: LifecycleController,
    private val cameraControlPlugin: ScalingExposureControlPlugin =
        ScalingExposureControlPlugin(eventDispatcher, lifecycleController)
            .apply {
                /**
                 * This runs inside the default argument, so a caller that passes its own plugin
                 * keeps whatever scaling setting that plugin already has.
                 */
                enableScaling = false
            },
    private val capturePlugin: Plugin = LansatorCapturePlugin(
        eventDispatcher,
        lifecycleController
    )
) : BaseFabric(eventDispatcher, lifecycleController),
    ScalingExposureControl by cameraControlPlugin,
    CameraControl by cameraControlPlugin,
    LansatorCaptureControl by capturePlugin
        as LansatorCaptureControl {

    // Registers both plugins with the fabric. The header casts capturePlugin to
    // LansatorCaptureControl while the object is built, so a plugin without that interface throws
    // ClassCastException on construction, not on first use.
    init {
        plus(cameraControlPlugin)
            .plus(capturePlugin)
    }

    // Starts at the companion default and is read in setup, so a value changed after setup does
    // not resize the output already added.
    override var captureResolution: ImageResolution = getDefaultCaptureResolution()

    override fun setup(
        cameraInfo: CameraInfo,
        outputConfigurations: MutableSet<OutputConfig>
    ) {
        super.setup(cameraInfo, outputConfigurations)

        // This output is added only after the base fabric has put its outputs in the same set,
        // with captureOutput turned on and its size taken from the current captureResolution.
        outputConfigurations.add(
            Camera2OutputConfig()
                .apply {
                    captureOutput = true
                    size = captureResolution
                })
    }

    companion object {
        private val DEFAULT_CAPTURE_RESOLUTION: ImageResolution = ImageResolution.TARGET_1920x1080

        /**
         * JvmStatic lets Java callers write LansatorFabric.create to build a fabric with both
         * default plugins, without going through Companion.
         */
        @JvmStatic
        fun create(
            eventDispatcher: Dispatcher<Event>,
            lifecycleController: LifecycleController
        ): LansatorFabric {
            return LansatorFabric(eventDispatcher, lifecycleController)
        }

        fun getDefaultCaptureResolution() = DEFAULT_CAPTURE_RESOLUTION
    }
}
