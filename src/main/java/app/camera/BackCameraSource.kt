/*
 * A function object that ignores the given surface and returns Camera2Factory's back camera.
 */
package app.camera

import android.view.Surface
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera2.Camera2Factory

object BackCameraSource : (Surface) -> CameraInfo {

    override fun invoke(surface: Surface) = Camera2Factory.getBackCamera()
}
