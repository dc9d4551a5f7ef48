/*
 * Draws four direction arrows that slide in and then keep animating while a capture is in
 * progress, and hides the arrows that disagree with a motion hint. createView must run first: it
 * fills every lateinit field and chains each slide-in to a loaded animation that then repeats
 * itself. onRecordingEvent drives what is shown, restoring all arrows on each capture start and
 * hiding the whole layout on stop or failure.
 */
package app.camera.overlay

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import com.beltevik.lansator.R
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.model.CaptureEvent
import com.beltevik.sdk.camerax.model.MotionHints

class ArrowOverlay : RecordingEventOverlay() {

    /**
     * Set only in createView, so no recording event may arrive before that method has run.
     */
    lateinit var mArrowR: ImageView
    lateinit var mArrowL: ImageView
    lateinit var mArrowT: ImageView
    lateinit var mArrowB: ImageView
    /**
     * Slide-in animations built in createView, one per arrow; each hands off to a loaded animation
     * when it ends.
     */
    lateinit var mMoveR: Animation
    lateinit var mMoveL: Animation
    lateinit var mMoveT: Animation
    lateinit var mMoveB: Animation
    /**
     * Animations loaded from resources; the listener attached to each one starts it again whenever
     * it ends.
     */
    lateinit var mAnimLR: Animation
    lateinit var mAnimRL: Animation
    lateinit var mAnimUD: Animation
    lateinit var mAnimDU: Animation

    /**
     * Alpha every arrow returns to on each capture start, after motion hints may have set some to
     * zero.
     */
    private val restAlpha = 0.8f

    override fun createView(layoutInflater: LayoutInflater, root: ViewGroup, attachToRoot: Boolean): View? {
        // The view field holds the arrowsLayout found inside the inflated tree, which is what
        // later events show, hide and post to.
        view = layoutInflater.inflate(R.layout.lansator_camera_arrows_overlay, root, attachToRoot)
                .findViewById<View>(R.id.arrowsLayout)!!

        mArrowR = view.findViewById<ImageView>(R.id.arrowR)!!
        mArrowL = view.findViewById<ImageView>(R.id.arrowL)!!
        mArrowT = view.findViewById<ImageView>(R.id.arrowT)!!
        mArrowB = view.findViewById<ImageView>(R.id.arrowB)!!

        // slightly transparent by default
        mArrowR.alpha = restAlpha
        mArrowL.alpha = restAlpha
        mArrowT.alpha = restAlpha
        mArrowB.alpha = restAlpha

        // Offsets are fractions of the parent size: with a 1000 px wide parent this arrow starts
        // 300 px left of its place and ends there; the other three start 0.3 to the right, below,
        // or above.
        mMoveR = TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -0.3f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f)
        mMoveL = TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.3f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f)
        mMoveT = TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0.3f,
                Animation.RELATIVE_TO_PARENT, 0f)
        mMoveB = TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, -0.3f,
                Animation.RELATIVE_TO_PARENT, 0f)

        // All four slide-ins last 600 ms and slow down toward their end position.
        val time = 600
        mMoveR.duration = time.toLong()
        mMoveL.duration = time.toLong()
        mMoveT.duration = time.toLong()
        mMoveB.duration = time.toLong()
        mMoveR.interpolator = DecelerateInterpolator()
        mMoveL.interpolator = DecelerateInterpolator()
        mMoveT.interpolator = DecelerateInterpolator()
        mMoveB.interpolator = DecelerateInterpolator()

        mAnimLR = AnimationUtils.loadAnimation(view.context, R.anim.lansator_camera_arrow_right_left)
        mAnimRL = AnimationUtils.loadAnimation(view.context, R.anim.lansator_camera_arrow_left_right)
        mAnimUD = AnimationUtils.loadAnimation(view.context, R.anim.lansator_camera_arrow_down_up)
        mAnimDU = AnimationUtils.loadAnimation(view.context, R.anim.lansator_camera_arrow_up_down)

        // On end the listener registers itself on mAnimLR before starting it, so each end of
        // mAnimLR calls back here and starts it again, looping.
        mMoveR.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                mAnimLR.setAnimationListener(this)
                mArrowR.startAnimation(mAnimLR)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        // Same hand-off and loop as above, for the left arrow and mAnimRL.
        mMoveL.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                mAnimRL.setAnimationListener(this)
                mArrowL.startAnimation(mAnimRL)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        mMoveT.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                mAnimUD.setAnimationListener(this)
                mArrowT.startAnimation(mAnimUD)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        mMoveB.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                mAnimDU.setAnimationListener(this)
                mArrowB.startAnimation(mAnimDU)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        return view
    }

    /**
     * Overrides the base method without calling it, so eventListeners get nothing from this
     * overlay; the hint branch sets alpha directly, while capture changes are posted to the view's
     * queue.
     */
    override fun onRecordingEvent(event: CameraRecordingEvent) {
        if (event is CameraRecordingEvent.MotionHint) {
            // hide the arrows that don't match the hint
            when (event.hint.motionHint) {
                // Each hint zeroes the other three arrows, e.g. MOTION_LEFT leaves only mArrowL at
                // its current alpha; other hints change nothing, and zeroed arrows stay hidden
                // until the next capture start.
                MotionHints.Hint.MOTION_LEFT -> {
                    mArrowB!!.alpha = 0f
                    mArrowT!!.alpha = 0f
                    mArrowR!!.alpha = 0f
                }
                MotionHints.Hint.MOTION_UP -> {
                    mArrowB!!.alpha = 0f
                    mArrowR!!.alpha = 0f
                    mArrowL!!.alpha = 0f
                }
                MotionHints.Hint.MOTION_RIGHT -> {
                    mArrowB!!.alpha = 0f
                    mArrowT!!.alpha = 0f
                    mArrowL!!.alpha = 0f
                }
                MotionHints.Hint.MOTION_DOWN -> {
                    mArrowR!!.alpha = 0f
                    mArrowT!!.alpha = 0f
                    mArrowL!!.alpha = 0f
                }
                else -> {
                }
            }
        } else if (event is CameraRecordingEvent.CaptureEvent) {
            // Posting defers the change to the view's message queue, so it runs on the thread that
            // owns the view.
            view!!.post {
                when (event.event.captureStatus) {
                    // Restores the alphas a previous hint zeroed and restarts every slide-in,
                    // which in turn restarts each loop.
                    CaptureEvent.CaptureStatus.CAPTURE_IN_PROGRESS -> {
                        view!!.visibility = View.VISIBLE
                        mArrowR!!.alpha = restAlpha
                        mArrowL!!.alpha = restAlpha
                        mArrowT!!.alpha = restAlpha
                        mArrowB!!.alpha = restAlpha
                        mArrowR!!.startAnimation(mMoveR)
                        mArrowL!!.startAnimation(mMoveL)
                        mArrowT!!.startAnimation(mMoveT)
                        mArrowB!!.startAnimation(mMoveB)
                    }
                    // Hides the whole layout; any other status leaves it as it is.
                    CaptureEvent.CaptureStatus.CAPTURE_STOPPED, CaptureEvent.CaptureStatus.CAPTURE_FAILED -> view!!.visibility = View.GONE
                    else -> {
                    }
                }
            }
        }
    }
}
