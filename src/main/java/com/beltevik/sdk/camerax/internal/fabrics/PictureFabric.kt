/*
 * Combines an exposure plugin and a picture capture plugin into one fabric. By delegation,
 * CameraControl calls go to the exposure plugin and PictureCaptureControl calls to the picture
 * plugin. Both plugins are registered at construction. Setup runs the base fabric first, then lets
 * the picture plugin add its own outputs to the shared configuration set.
 */
package com.beltevik.sdk.camerax.internal.fabrics

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.controls.CameraControl
import com.beltevik.sdk.camerax.controls.PictureCaptureControl
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.fabrics.BaseFabric
import com.beltevik.sdk.camerax.internal.plugins.picture.PictureCapturePlugin
import com.beltevik.sdk.camerax.plugins.ExposureControlPlugin

class PictureFabric(
    eventDispatcher: Dispatcher<Event>,
    lifecycleController: LifecycleController,
    private val exposureControlPlugin: ExposureControlPlugin =
        ExposureControlPlugin(eventDispatcher, lifecycleController),
    private val pictureCapturePlugin: PictureCapturePlugin =
        PictureCapturePlugin(eventDispatcher, lifecycleController)
) : BaseFabric(eventDispatcher, lifecycleController),
    CameraControl by exposureControlPlugin,
    PictureCaptureControl by pictureCapturePlugin {

    init {
        plus(exposureControlPlugin)
            .plus(pictureCapturePlugin)
    }

    override fun setup(
        cameraInfo: CameraInfo,
        outputConfigurations: MutableSet<OutputConfig>
    ) {
        super.setup(cameraInfo, outputConfigurations)

        // This receives the same mutable set that the base fabric has just filled, so the plugin
        // sees those outputs and adds to them.
        pictureCapturePlugin.setup(cameraInfo, outputConfigurations)
    }

    companion object {
        /**
         * Static factory for Java callers that builds the fabric with the default exposure and
         * picture plugins.
         */
        @JvmStatic
        fun create(
            eventDispatcher: Dispatcher<Event>,
            lifecycleController: LifecycleController
        ): PictureFabric {
            return PictureFabric(eventDispatcher, lifecycleController)
        }
    }
}
