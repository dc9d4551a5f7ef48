package com.beltevik.sdk.camerax.usecase

import android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.SessionConfigBuilder
import com.beltevik.sdk.camerax.camera2.Camera2Source
import com.beltevik.sdk.camerax.internal.fabrics.PictureFabric

object PictureUseCase : UseCase<Camera2Source, PictureFabric> {

    override fun configureSessionConfig(
        cameraInfo: CameraInfo,
        sessionConfigBuilder: SessionConfigBuilder
    ) {
        // Selects the preview request template; unlike the lansator use cases, no auto-exposure
        // frame-rate range is set here.
        sessionConfigBuilder.template = TEMPLATE_PREVIEW
    }

    override val fabricClass: Class<PictureFabric>
        get() = PictureFabric::class.java

    override val sourceClass: Class<Camera2Source>
        get() = Camera2Source::class.java

}
