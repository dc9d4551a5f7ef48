/*
 * Drives the camera screen's main overlay and switches it between an idle state and a recording
 * state. createView inflates the layout, looks up the views and nests each listening child overlay
 * inside childContainer. Recording events then show either the top icons or the record container,
 * with a spinning record button. Motion hints show a guidance message and hide it after a delay on
 * a main-thread handler. Every view field is lateinit, so createView must run before any event or
 * helper call.
 */
package app.camera.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.util.PreferencesManager
import com.beltevik.lansator.R
import com.beltevik.lansator.views.widgets.CustomHorizontalScrollView
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.model.CaptureEvent
import com.beltevik.sdk.camerax.model.MotionHints

class RecordingOverlay(private val settings: PreferencesManager) : RecordingEventOverlay() {
    /**
     * Holds the delayed RecMessageHider tasks; clearing all its callbacks below cancels any
     * pending hide.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    lateinit var childContainer: RelativeLayout
    lateinit var iconsContainer: View
    lateinit var exitButton: ImageView
    lateinit var infoButton: ImageView
    lateinit var flashButton: ImageView
    lateinit var switchCameraButton: ImageView

    /**
     * Shown until the first recording starts; the preference cameraTryRecordGuide decides whether
     * it appears.
     */
    lateinit var thumbGuideBox: View

    lateinit var recordingContainer: View
    lateinit var recordButton: ImageView
    lateinit var recMessage: TextView

    /**
     * Only read in createView and never set false, so each later CAPTURE_IN_PROGRESS writes the
     * preference again.
     */
    private var showRecordGuide = true
    var scrollActive = false
    @JvmField var hintShown = false

    /**
     * Each event goes first to the overlays in eventListeners. Motion hints change recMessage
     * right away. Capture status changes are applied through view.post instead.
     */
    override fun onRecordingEvent(event: CameraRecordingEvent) {
        super.onRecordingEvent(event)
        if (event is CameraRecordingEvent.TerminatedPrematurely) {
            // Touches views directly rather than through view.post, so this event must arrive on
            // the main thread.
            resetRecordButton()
        } else if (event is CameraRecordingEvent.MotionHint) {
            val hint = event.hint.motionHint
            when (hint) {
                MotionHints.Hint.MOVING_BACKWARDS -> {
                    recMessage.visibility = View.VISIBLE
                    recMessage.text =
                        view!!.context.resources.getText(R.string.m_WRONGDIRECTION_TITLE)

                    // Drops any hide queued by an earlier MOVING_CORRECTLY, so the warning stays
                    // while the wrong motion goes on.
                    mainHandler.removeCallbacksAndMessages(null)
                }

                MotionHints.Hint.MOVING_TOO_FAST -> {
                    recMessage.visibility = View.VISIBLE
                    val msg =
                        "${view!!.context.resources.getString(R.string.m_SLOW)} ${view!!.context.resources.getString(R.string.m_DOWN)}"
                    recMessage.text = msg

                    mainHandler.removeCallbacksAndMessages(null)
                }

                // Hides the message one second later unless a warning cancels it first, e.g.
                // MOVING_CORRECTLY at 0 ms then MOVING_TOO_FAST at 500 ms leaves the message
                // showing.
                MotionHints.Hint.MOVING_CORRECTLY -> mainHandler.postDelayed(
                    RecMessageHider(this),
                    1000L
                )

                else -> {}
            }
        } else if (event is CameraRecordingEvent.CaptureEvent) {
            // Posted so the view changes run on the UI thread, whatever thread delivered the
            // event.
            view!!.post(object : Runnable {
                override fun run() {
                    when (event.event.captureStatus) {
                        CaptureEvent.CaptureStatus.CAPTURE_IN_PROGRESS -> {
                            iconsContainer.visibility = View.GONE
                            recordingContainer.visibility = View.VISIBLE
                            recordButton.setImageResource(
                                R.drawable.btn_record_press
                            )
                            val animation: Animation = AnimationUtils.loadAnimation(
                                recordButton.context,
                                R.anim.clockwise_rotation
                            )
                            // Repeats clockwise_rotation endlessly, one cycle per 3000 ms, until
                            // clearAnimation stops it.
                            animation.repeatCount = Animation.INFINITE
                            animation.duration = 3000
                            recordButton.startAnimation(animation)
                            if (showRecordGuide) {
                                // Stores the string "false", so the next createView leaves the
                                // guide box hidden.
                                settings.putString2(
                                    settings.guidePreferences,
                                    "cameraTryRecordGuide", "false"
                                )
                                thumbGuideBox.visibility = View.GONE
                            }
                        }

                        CaptureEvent.CaptureStatus.CAPTURE_STOPPED -> {
                            iconsContainer.visibility = View.VISIBLE
                            recordingContainer.visibility = View.GONE
                            recordButton.setImageResource(
                                R.drawable.btn_record
                            )
                            recordButton.clearAnimation()
                        }

                        CaptureEvent.CaptureStatus.CAPTURE_FAILED -> resetRecordButton()
                        else -> {}
                    }
                }
            })
        }
    }

    override fun createView(
        layoutInflater: LayoutInflater,
        parent: ViewGroup,
        attachToParent: Boolean
    ): View {
        // The inflated root is kept in view, which the event and scroll methods read through
        // view!!.
        view = layoutInflater.inflate(R.layout.camera_lansator_overlay, parent, true)
        // Each lookup ends in !!, so a layout lacking any of these ids throws here.
        childContainer = view!!.findViewById<RelativeLayout>(R.id.childContainer)!!

        iconsContainer = view!!.findViewById<View>(R.id.top_action_bar_icons)!!
        exitButton = view!!.findViewById<ImageView>(R.id.exit_camera_button)!!
        infoButton = view!!.findViewById<ImageView>(R.id.infoBtn)!!
        flashButton = view!!.findViewById<ImageView>(R.id.flashBtn)!!
        switchCameraButton = view!!.findViewById<ImageView>(R.id.switchCameraBtn)!!

        recordingContainer = view!!.findViewById<View>(R.id.camera_record_container)!!
        recMessage = view!!.findViewById<TextView>(R.id.recMessage)!!
        recordButton = view!!.findViewById<ImageView>(R.id.recordBtnId)!!

        thumbGuideBox = view!!.findViewById<View>(R.id.thumbGuideBox)!!

        // Child overlays are inflated inside childContainer; a listener that is not a
        // RecordingEventOverlay makes the cast throw.
        eventListeners?.forEach {
            (it as RecordingEventOverlay).createView(layoutInflater, childContainer, true)
        }

        // Stored as a string: a missing key gives "true", and any value other than "true", in any
        // letter case, reads as false.
        showRecordGuide = settings.guidePreferences.prefs.getString("cameraTryRecordGuide", "true").toBoolean()
        if (showRecordGuide) {
            thumbGuideBox.visibility = View.VISIBLE
        }

        return view!!
    }

    /**
     * Switches overlay between focus mode (white background, first child at 80% scale, full window
     * brightness) and normal mode (transparent, full scale, system brightness). overlay.tag
     * remembers the last mode, so a repeat call returns early; a null tag means no mode was
     * applied yet.
     */
    fun setCameraFocusMode(
        activity: Activity,
        overlay: RelativeLayout,
        animate: Boolean,
        focusMode: Boolean
    ) {
        if (overlay.tag != null && overlay.tag as Boolean == focusMode) {
            //overlay is already in the same focus mode
            return
        }

        // The edited attributes take effect only once assigned back to the window below.
        val lp = activity.window.attributes
        if (focusMode) {
            overlay.setBackgroundColor(Color.WHITE)
            if (animate) {
                overlay.getChildAt(0).animate().scaleX(0.8f).scaleY(0.8f).start()
            } else {
                overlay.getChildAt(0).scaleX = 0.8f
                overlay.getChildAt(0).scaleY = 0.8f
            }

            lp.screenBrightness = 1.0f
        } else {
            overlay.setBackgroundColor(Color.TRANSPARENT)
            if (animate) {
                overlay.getChildAt(0).animate().scaleX(1.0f).scaleY(1.0f).start()
            } else {
                overlay.getChildAt(0).scaleX = 1.0f
                overlay.getChildAt(0).scaleY = 1.0f

            }

            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
        activity.window.attributes = lp
        // Set after the change so the early-return check sees the mode just applied.
        overlay.tag = focusMode
    }

    /**
     * Slides the button down 100 px, hides it, moves it 100 px above its place, then shows
     * nextDrawable and slides it back to 0. Each stage starts from the end listener of the one
     * before, and each setListener replaces the listener on the view's single animator, so an
     * earlier stage's listener never fires again.
     */
    fun swapFlashIcon(nextDrawable: Drawable?) {
        flashButton.animate().translationY(100f)
            .setDuration(50)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    //button slid out: hide it and move it above its place
                    flashButton.visibility = View.GONE
                    flashButton.animate().translationY(-100f)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                //slide next option into view
                                flashButton.visibility = View.VISIBLE
                                flashButton.setImageDrawable(nextDrawable)
                                // The empty listener replaces the chaining one, so the end of this
                                // slide starts no further step.
                                flashButton.animate().translationY(0f)
                                    .setDuration(50)
                                    .setListener(FlashAnimationEndListener())
                            }
                        })
                }
            })
    }

    class FlashAnimationEndListener : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
        }
    }

    interface OverlayContainer

    /**
     * Returns the strip to its start, turns off its scrolling and starts its scroll check; if the
     * layout has no such view or it is not a HorizontalScrollView, only scrollActive is cleared.
     */
    fun resetHorizontalScroll() {
        scrollActive = false
        val horizontalScrollView: HorizontalScrollView? =
            view!!.findViewById<View>(R.id.horizontalScrollView) as? HorizontalScrollView
        if (horizontalScrollView != null) {
            horizontalScrollView.smoothScrollTo(0, 0)
            (horizontalScrollView as CustomHorizontalScrollView).disableScrolling = true
            horizontalScrollView.startScrollCheck()
        }
    }

    /**
     * Restores the idle state, the same as the CAPTURE_STOPPED branch; it must run on the main
     * thread.
     */
    fun resetRecordButton() {
        iconsContainer.visibility = View.VISIBLE
        recordingContainer.visibility = View.GONE
        recordButton.setImageResource(
            R.drawable.btn_record
        )
        recordButton.clearAnimation()
    }
}
