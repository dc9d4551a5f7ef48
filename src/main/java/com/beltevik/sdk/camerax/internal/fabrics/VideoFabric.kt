/*
 * Pairs an exposure plugin with a video capture plugin in one fabric. CameraControl calls go to
 * the exposure plugin and RecordingCaptureControl calls to the video plugin. Construction
 * registers both plugins in that order. Setup first runs the base fabric's setup, then passes the
 * same camera info and output set to the video plugin so it can add its outputs.
 */
package com.beltevik.sdk.camerax.internal.fabrics

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.controls.CameraControl
import com.beltevik.sdk.camerax.controls.RecordingCaptureControl
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.fabrics.BaseFabric
import com.beltevik.sdk.camerax.internal.plugins.video.VideoCapturePlugin
import com.beltevik.sdk.camerax.plugins.ExposureControlPlugin

class VideoFabric(
    eventDispatcher: Dispatcher<Event>,
    lifecycleController: LifecycleController,
    private val exposureControlPlugin: ExposureControlPlugin = ExposureControlPlugin(
        eventDispatcher,
        lifecycleController
    ),
    private val videoCapturePlugin: VideoCapturePlugin =
        VideoCapturePlugin(
            eventDispatcher,
            lifecycleController
        )
) : BaseFabric(eventDispatcher, lifecycleController),
    CameraControl by exposureControlPlugin,
    RecordingCaptureControl by videoCapturePlugin {

    init {
        plus(exposureControlPlugin)
            .plus(videoCapturePlugin)
    }

    override fun setup(
        cameraInfo: CameraInfo,
        outputConfigurations: MutableSet<OutputConfig>
    ) {
        super.setup(cameraInfo, outputConfigurations)

        // This runs after super.setup, so the video plugin works on the set the base fabric has
        // already filled; swapping the two calls would change what the plugin sees.
        videoCapturePlugin.setup(cameraInfo, outputConfigurations)
    }

    companion object {
        /**
         * Static entry point for Java that builds the fabric with the default exposure and video
         * plugins.
         */
        @JvmStatic
        fun create(
            eventDispatcher: Dispatcher<Event>,
            lifecycleController: LifecycleController
        ): VideoFabric {
            return VideoFabric(eventDispatcher, lifecycleController)
        }
    }
}
