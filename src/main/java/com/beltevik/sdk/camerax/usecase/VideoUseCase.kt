/*
 * Pairs the plain Camera2Source with VideoFabric.
 */
package com.beltevik.sdk.camerax.usecase

import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.SessionConfigBuilder
import com.beltevik.sdk.camerax.camera2.Camera2Source
import com.beltevik.sdk.camerax.internal.fabrics.VideoFabric

object VideoUseCase : UseCase<Camera2Source, VideoFabric> {

    override fun configureSessionConfig(
        info: CameraInfo,
        builder: SessionConfigBuilder
    ) {
        // Calls the interface default, a no-op, so video sessions keep the builder unchanged
        // instead of setting a template or frame-rate range as the picture and lansator use cases
        // do.
        super.configureSessionConfig(info, builder)
    }

    override val fabricClass: Class<VideoFabric>
        get() = VideoFabric::class.java

    override val sourceClass: Class<Camera2Source>
        get() = Camera2Source::class.java

}
