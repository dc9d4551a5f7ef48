/*
 * Fixes the source to Camera2ImuSource for every lansator use case, leaves the fabric to
 * subclasses, and sets the auto-exposure target frame-rate range to the camera's maximum available
 * range.
 */
package com.beltevik.sdk.camerax.usecase

import android.hardware.camera2.CaptureRequest
import com.beltevik.sdk.camerax.Fabric
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.SessionConfigBuilder
import com.beltevik.sdk.camerax.camera2.Camera2ImuSource

abstract class BaseLansatorUseCase<F : Fabric> : UseCase<Camera2ImuSource, F> {

    override val sourceClass: Class<Camera2ImuSource>
        get() = Camera2ImuSource::class.java

    override fun configureSessionConfig(
        cameraInfo: CameraInfo,
        sessionConfigBuilder: SessionConfigBuilder
    ) {
        sessionConfigBuilder.config[CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE] =
            cameraInfo.maxAvailableFPS

    }

}
