/*
 * When the player reports a video size, sets the overlay's video surface to a fixed 100 dp square,
 * ignoring the reported width and height.
 */
package app.camera.overlay

import android.media.MediaPlayer
import android.view.SurfaceView

internal class SurfaceSizeListener constructor(private val overlay: TutorialOverlay) :
    MediaPlayer.OnVideoSizeChangedListener {

    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {

        val context = overlay.view.context
        val resources = context.resources

        val scale = resources.displayMetrics.density

        // Adding 0.5 before truncating rounds to the nearest pixel: density 2.625 gives 262.5 +
        // 0.5 = 263 pixels.
        val dpAsPixels = (100 * scale + 0.5f).toInt()

        overlay.vidSurface.let { surface: SurfaceView ->
            val lp = surface.layoutParams

            lp.height = dpAsPixels
            lp.width = dpAsPixels

            overlay.vidSurface.layoutParams = lp
            overlay.vidSurface.requestLayout()
        }
    }
}
