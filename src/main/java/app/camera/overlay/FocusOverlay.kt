/*
 * Shows a focus indicator, optionally with an exposure indicator, centered on a tapped point of
 * the camera preview, then fades it out over one second. createView inflates the indicator and
 * finds the preview in the same root, and must run before showFocus. Recording events are ignored,
 * since both event methods are empty.
 */
package app.camera.overlay

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.beltevik.lansator.R
import com.beltevik.sdk.camerax.events.CameraRecordingEvent

class FocusOverlay : RecordingEventOverlay() {

    lateinit var focusContainer: View
    lateinit var cameraPreview: View
    lateinit var focusImage: ImageView
    lateinit var exposureImage: ImageView

    /**
     * Applied only inside createView, so they must be set before the view is created to take
     * effect.
     */
    var focusDrawable: Drawable? = null
    var exposureDrawable: Drawable? = null

    override fun createView(inflater: LayoutInflater, root: ViewGroup, attachToRoot: Boolean): View? {
        view = inflater.inflate(R.layout.lansator_camera_focus_overlay, root, attachToRoot)
                .findViewById<View>(R.id.lansator_camera_focus_container)!!
        focusContainer = view
        cameraPreview = root.findViewById<View>(R.id.cameraXPreview)!!
        focusImage = focusContainer.findViewById<ImageView>(R.id.lansator_camera_focus)!!
        exposureImage = focusContainer.findViewById<ImageView>(R.id.lansator_camera_exposure)!!

        if (focusDrawable != null) {
            focusImage.setImageDrawable(focusDrawable)
        }

        if (exposureDrawable != null) {
            exposureImage.setImageDrawable(exposureDrawable)
        }

        return view
    }

    override fun onRecordingEvent(event: CameraRecordingEvent) {
    }

    override fun invoke(event: CameraRecordingEvent) {
    }

    fun showFocus(x: Float, y: Float, showExposure: Boolean) {
        if (showExposure) {
            exposureImage.visibility = View.VISIBLE
        } else {
            exposureImage.visibility = View.GONE
        }
        val params: ViewGroup.MarginLayoutParams
        // Layout params must match the parent's type; any parent that is not a FrameLayout gets
        // RelativeLayout params.
        if (focusContainer.parent is FrameLayout) {
            params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT)
        } else {
            params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT)
        }
        // horizontal offset between the camera preview and the overlay's parent
        val offset: Int
        if (view!!.parent != null) {
            // Accounts for a width mismatch: a 1200 px preview in a 1080 px parent gives an offset
            // of 60.
            offset = (cameraPreview!!.width - (view!!.parent as ViewGroup).width) / 2
        } else {
            offset = 0
        }
        // Subtracts half the container size to center it on the point, e.g. x 500 with a 100 px
        // wide container and offset 60 gives a left margin of 390; the top margin halves the
        // height with integer division.
        val marginLeft = (x - focusContainer!!.width / 2.0f - offset).toInt()
        params.setMargins(marginLeft, (y - focusContainer!!.height / 2).toInt(), 0, 0)
        focusContainer!!.layoutParams = params
        // fade out animation
        val fadeAnim: AlphaAnimation = AlphaAnimation(1.0f, 0.0f)
        fadeAnim.duration = 1000
        // fillAfter keeps the container transparent after the fade, and clearing first cancels an
        // earlier fade so each tap starts again from full opacity.
        fadeAnim.fillAfter = true
        focusContainer!!.clearAnimation()
        focusContainer!!.startAnimation(fadeAnim)
    }

}
