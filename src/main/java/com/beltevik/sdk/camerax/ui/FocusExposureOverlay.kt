/*
 * Draws a tap-to-focus marker that is moved to a touch point and faded out, with a second exposure
 * image shown only when the point is locked. createView must run first: it fills the lateinit
 * views that setTintList and focusAndExposureAtPoint read, and applies any drawables given earlier
 * through the with methods. The overlay accepts no children and ignores recording events.
 */
package com.beltevik.sdk.camerax.ui

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.IdRes
import com.beltevik.lansator.R
import com.beltevik.sdk.camerax.events.CameraRecordingEvent

class FocusExposureOverlay : CameraOverlayImpl() {

    lateinit var cameraPreview: View
    lateinit var focusContainer: View
    lateinit var focusImage: ImageView
    lateinit var exposureImage: ImageView

    var focusDrawable: Drawable? = null
    var exposureDrawable: Drawable? = null

    @IdRes
    var previewId : Int = R.id.carMode_previewCameraX

    override val identifier: String
        get() = "OVERLAY_FOCUS_EXPOSURE_ID"

    /**
     * Does nothing with the event, so the base class's forwarding to children is not used here.
     */
    override fun invoke(event: CameraRecordingEvent) { }

    override fun createView(layoutInflater: LayoutInflater, root: ViewGroup?, attachToRoot: Boolean): View? {
        view = layoutInflater.inflate(R.layout.lansator_camera_focus_overlay, root, attachToRoot).findViewById<View>(R.id.lansator_camera_focus_container)!!

        focusContainer = view!!
        // Needs a non-null root that already contains the preview view under previewId, otherwise
        // this line throws.
        cameraPreview = root!!.findViewById<View>(previewId)!!

        focusImage = focusContainer.findViewById<ImageView>(R.id.lansator_camera_focus)!!
        exposureImage = focusContainer.findViewById<ImageView>(R.id.lansator_camera_exposure)!!

        // Drawables stored after createView are not applied until createView runs again.
        focusDrawable?.run { focusImage.setImageDrawable(this) }
        exposureDrawable?.run { exposureImage.setImageDrawable(this) }

        return view
    }

    fun withFocusDrawable(focusDrawable: Drawable) : FocusExposureOverlay {
        this.focusDrawable = focusDrawable
        return this
    }

    fun withExposureDrawable(exposureDrawable: Drawable) : FocusExposureOverlay {
        this.exposureDrawable = exposureDrawable
        return this
    }

    fun setTintList(colorStateList: ColorStateList) {
        focusImage.imageTintList = colorStateList
        exposureImage.imageTintList = colorStateList
    }

    override fun addChildCameraOverlay(overlay: CameraOverlayDisplay): CameraOverlayDisplay {
        throw UnsupportedOperationException("this `CameraOverlay` does not support nested overlay's")
    }

    fun focusAndExposureAtPoint(x: Float, y: Float, lock : Boolean, isLongPress : Boolean) {
        if(lock) {
            exposureImage.visibility = View.VISIBLE
        }
        else {
            exposureImage.visibility = View.GONE
        }

        // Layout params must match the parent's type, so a FrameLayout parent gets FrameLayout
        // params and any other parent is given RelativeLayout params.
        val params = if (focusContainer.parent is FrameLayout) FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                      else RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)

        // offset between the preview and the overlay's parent, so the marker lines up with the touch point
        var centerX = 0
        view?.parent?.let {
            centerX = (cameraPreview.width - (it as ViewGroup).width) / 2
        }

        var centerY = 0
        view?.parent?.let {
            centerY = (cameraPreview.height - (it as ViewGroup).height) / 2
        }

        // With a 1080-wide preview inside a 1000-wide parent, centerX is 40, so a touch at x = 500
        // on a 100-wide container gives a left margin of 500 - 50 - 40 = 410.
        params.setMargins((x - focusContainer.width / 2f - centerX).toInt(), (y - focusContainer.height / 2 - centerY).toInt(), 0, 0)
        focusContainer.layoutParams = params

        // Fades from opaque to invisible over 1000 ms and keeps the end state; clearing first
        // restarts the fade on repeated taps.
        val anim = AlphaAnimation(1f, 0f)
        anim.duration = 1000
        anim.fillAfter = true
        focusContainer.clearAnimation()
        focusContainer.startAnimation(anim)
    }

}
