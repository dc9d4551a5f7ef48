/*
 * Pairs the plain Camera2Source with ComputeFabric.
 */
package com.beltevik.sdk.camerax.usecase

import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.SessionConfigBuilder
import com.beltevik.sdk.camerax.camera2.Camera2Source
import com.beltevik.sdk.camerax.internal.fabrics.ComputeFabric

object ComputeUseCase : UseCase<Camera2Source, ComputeFabric> {
    override fun configureSessionConfig(
        info: CameraInfo,
        builder: SessionConfigBuilder
    ) {
        // Delegates to the UseCase default, which does nothing, so the session config builder is
        // left as it was, with no template or frame-rate range set.
        super.configureSessionConfig(info, builder)
    }
    override val fabricClass: Class<ComputeFabric>
        get() = ComputeFabric::class.java
    override val sourceClass: Class<Camera2Source>
        get() = Camera2Source::class.java
}
