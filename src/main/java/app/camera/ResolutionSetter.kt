/*
 * Configure callback that sets an output config's size to 1280x720; CameraFragment passes it to
 * bindPreview.
 */
package app.camera

import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera2.Camera2OutputConfig

object ResolutionSetter : (Camera2OutputConfig) -> Unit {
    override fun invoke(config: Camera2OutputConfig) = run { config.size = ImageResolution.TARGET_1280x720 }
}
