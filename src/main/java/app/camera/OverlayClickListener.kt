/*
 * Handles taps on the camera overlay's controls, choosing its work from the action code fixed at
 * construction. Exit goes back, flash toggles through the fragment's updateFlash, and the small
 * tutorial window plays the tutorial video. The thumbnail opens the detail screen for the File
 * kept in its tag, and info opens the tutorial and scrolls to it. CameraFragment.onViewCreated
 * creates one instance per control, and every action works through the fragment, mostly its
 * cameraOverlay.
 */
package app.camera

import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import app.camera.overlay.ScrollToPositionTask
import app.camera.overlay.ScrollToggleClickListener
import app.details.TutorialAdapter
import app.feed2.AnalyticsEvents

import com.beltevik.lansator.R
import com.beltevik.lansator.videoplayer.SimplePlayerActivity
import com.beltevik.lansator.views.widgets.ChannelsGridView
import com.beltevik.lansator.views.widgets.CustomHorizontalScrollView

import app.util.AppUtils

import java.io.File

internal class OverlayClickListener(private val action: Int, private val fragment: CameraFragment) : View.OnClickListener {

    /**
     * Codes other than these five fall to the else branch of onClick.
     */
    companion object {
        const val EXIT = 0
        const val INFO = 1
        const val FLASH = 2
        const val THUMBNAIL = 3
        const val TUTORIAL_SMALL = 4
    }

    override fun onClick(view: View) {
        when (action) {
            EXIT -> {
                val activity = fragment.activity
                activity?.onBackPressed()
            }
            INFO -> {
                val activity = fragment.activity
                if (activity != null) {
                    // While this flag is set, CameraFragment.isEnabled resets the scroll and
                    // returns true.
                    fragment.cameraOverlay.scrollActive = true

                    val display: Display = activity.windowManager.defaultDisplay
                    val metrics = DisplayMetrics()
                    display.getMetrics(metrics)
                    // Screen width in pixels. Example: at 1080 the horizontal layout becomes 2160
                    // wide, each page 1080 wide, and the scroll targets x = 1080, the second page.
                    val xOffset: Int = metrics.widthPixels
                    val stub = fragment.cameraOverlay.view.findViewById<View>(R.id.camera_tutorial_stub)
                    // Inflates only on the first tap: afterwards the lookup no longer returns a
                    // ViewStub, so later taps skip to the scroll.
                    if (stub is ViewStub) {
                        // inflate it
                        stub.inflate()

                        // change the layout params of the scroll view and the layout inside it.
                        try {
                            val display: Display = activity.windowManager.defaultDisplay
                            val metrics = DisplayMetrics()
                            display.getMetrics(metrics)
                            val xOffset: Int = metrics.widthPixels
                            val layoutParams = FrameLayout.LayoutParams(xOffset * 2, FrameLayout.LayoutParams.MATCH_PARENT)
                            (fragment.cameraOverlay.view.findViewById<View>(R.id.horizontalLinearView) as? LinearLayout)?.layoutParams = layoutParams
                            val verticalIntLayoutParams = FrameLayout.LayoutParams(xOffset, FrameLayout.LayoutParams.MATCH_PARENT)
                            fragment.cameraOverlay.view.findViewById<View>(R.id.tutorialVerticalView)?.layoutParams = verticalIntLayoutParams
                            val emptyLinearViewLayoutParams = LinearLayout.LayoutParams(xOffset, LinearLayout.LayoutParams.MATCH_PARENT)
                            fragment.cameraOverlay.view.findViewById<View>(R.id.horizontalLinearViewEmpty)?.layoutParams = emptyLinearViewLayoutParams
                        } catch (pe: Exception) {
                            // A layout failure is only logged, so the buttons, grid and scroll
                            // below are still set up.
                            Log.e("CameraOverlay", "Some problem occured", pe)
                        }

                        // Add the close button logic
                        val exitButton = fragment.cameraOverlay.view.findViewById<View>(R.id.exit_camera_tutorial)
                        if (exitButton is ImageView) {
                            exitButton.setOnClickListener(ScrollToggleClickListener(fragment.cameraOverlay))
                        }

                        // Add the grid logic
                        val gridView = fragment.cameraOverlay.view.findViewById<View>(R.id.activityList) as? ChannelsGridView
                        // The grid items are read from the overlay view's resources.
                        val tutorialItems = AppUtils.parseStringBundles(fragment.cameraOverlay.view.resources)
                        val activitiesAdapter = TutorialAdapter(activity, tutorialItems)
                        gridView?.adapter = activitiesAdapter
                    }


                    // do the scroll animation.
                    val scrollDelay = 100
                    // Runs 100 ms later through the overlay view's queue, scrolling to one screen
                    // width.
                    fragment.cameraOverlay.view.postDelayed(ScrollToPositionTask(fragment.cameraOverlay, xOffset), scrollDelay.toLong())

                    // A hard cast, so this throws if the view is missing or of another type.
                    val customScrollView = fragment.cameraOverlay.view.findViewById<View>(R.id.horizontalScrollView) as CustomHorizontalScrollView
                    customScrollView.setDisableScrolling(false)

                }
            }
            FLASH -> fragment.updateFlash(animate = true, flip = true)
            TUTORIAL_SMALL -> {
                AnalyticsEvents.recordEvent("ShowCameraTutorialVideoFullscreen", 1)
                // A rawresource URI built from the raw resource id.
                val tutorialVideo = "rawresource:///${R.raw.usertesting_camera_object_square}"
                SimplePlayerActivity.launch(fragment.requireActivity(), tutorialVideo, true)
            }
            THUMBNAIL -> {
                // Acts only when the tag holds a File and opens that file's absolute path; any
                // other tag does nothing.
                if (view.tag is File) {
                    fragment.presenter.openLocalLansatorDetail((view.tag as File).absolutePath, "camera", false)
                }
            }
            else -> throw NullPointerException()
        }
    }
}
