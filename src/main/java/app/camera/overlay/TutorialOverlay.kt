/*
 * Plays a small looping tutorial video over the camera screen for the first five calls to
 * showTutorialIfNeeded, counting them in preferences, and hides it when recording starts, close is
 * tapped or the surface is destroyed. createView must run first because it fills the lateinit
 * views. showTutorialIfNeeded registers this object as the surface callback, and surfaceCreated
 * then builds a MediaPlayer on that holder whose listeners receive this overlay. hideTutorial
 * releases the player and nulls it, so later calls find nothing to stop.
 */
package app.camera.overlay

import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.feed2.AppLog
import app.util.PreferencesManager
import com.beltevik.lansator.R
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.model.CaptureEvent

class TutorialOverlay: RecordingEventOverlay(), SurfaceHolder.Callback {

    internal lateinit var vidSurface: SurfaceView
    /**
     * Set only by setupSurface; surfaceCreated ignores any other holder and does nothing while
     * this is null.
     */
    private var surfaceHolder: SurfaceHolder? = null
    private var mediaPlayer: MediaPlayer? = null

    internal lateinit var smallTutorialWindow: RelativeLayout
    /**
     * -1 means no seek; startPlayback applies only positive values, and only once.
     */
    private var pendingSeekPosition = -1

    private lateinit var close: View
    private lateinit var gradient: View

    fun showTutorialIfNeeded(preferences: PreferencesManager) {
        // LOCK is shared by every instance, so two overlays cannot interleave reading and
        // incrementing the counter.
        synchronized(LOCK) {
            val count = preferences.guidePreferences.prefs
                .getInt("show_tutorial_video", 0)

            // Counts 0 to 4 show the video: the fifth call reads 4 and stores 5, and the sixth
            // reads 5 and hides it.
            if (count < 5) {
                preferences.guidePreferences.prefs.edit()
                    .putInt("show_tutorial_video", count + 1).apply()
                setupSurface()
                smallTutorialWindow.visibility = View.VISIBLE
            } else {
                smallTutorialWindow.visibility = View.GONE
            }
        }
    }

    override fun createView(layoutInflater: LayoutInflater, parent: ViewGroup, attachToParent: Boolean): View {
        view = layoutInflater.inflate(R.layout.camera_lansator_tutorial_overlay, parent, true)
                .findViewById<View>(R.id.smallTutorial)!!

        smallTutorialWindow = view as RelativeLayout
        vidSurface = view.findViewById<View>(R.id.smallTutorialView) as SurfaceView
        close = view.findViewById<View>(R.id.videoClose)!!
        gradient = view.findViewById<View>(R.id.gradient)!!

        close.setOnClickListener { hideTutorial() }

        return view
    }

    override fun surfaceCreated(holder: SurfaceHolder) {

        if (holder == surfaceHolder) try {

            close.visibility = View.VISIBLE
            gradient.visibility = View.VISIBLE

            try {
                // Stops and releases a player that is still playing before a new one replaces it.
                mediaPlayer?.let { mp: MediaPlayer ->
                    if (mp.isPlaying) {
                        mp.stop()
                        mp.release()
                    }
                }

                mediaPlayer = MediaPlayer.create(view.context, R.raw.usertesting_camera_object_square).apply {

                    isLooping = true

                    setDisplay(surfaceHolder)

                    setOnPreparedListener(VideoPreparedListener(this@TutorialOverlay))
                    setOnVideoSizeChangedListener(SurfaceSizeListener(this@TutorialOverlay))
                }
            } catch (e: IllegalStateException) {
                AppLog.logException(e)
            }

        } catch (ex: Exception) {
            AppLog.logException(ex)
        }
    }

    /**
     * No-op; the surface is sized by SurfaceSizeListener.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun onRecordingEvent(event: CameraRecordingEvent) {
        if (event is CameraRecordingEvent.CaptureEvent) {
            // Posted so the visibility changes run on the UI thread.
            view.post {
                event.event.captureStatus?.let { captureStatus ->
                    when (captureStatus) {
                        // Only this status hides the tutorial; other statuses, and a null status,
                        // leave it as it is.
                        CaptureEvent.CaptureStatus.CAPTURE_IN_PROGRESS -> {
                            view?.visibility = View.GONE
                            hideTutorial()
                        }

                        else -> {}
                    }
                }
            }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        hideTutorial()
    }

    // region private

    fun startPlayback() {
        try {
            mediaPlayer?.let { mp: MediaPlayer ->
                if (!mp.isPlaying) {
                    // Applies a saved position once, then clears it so later starts play from the
                    // player's current position.
                    if (pendingSeekPosition > 0) {
                        mp.seekTo(pendingSeekPosition)
                        pendingSeekPosition = -1
                    }

                    mp.start()
                }
            }
        } catch (e: IllegalStateException) {
            AppLog.logException(e)
        }
    }

    private fun setupSurface() {
        vidSurface.setZOrderOnTop(false)
        // A media overlay surface is drawn above the camera's own surface but below the window, so
        // close and gradient stay visible.
        vidSurface.setZOrderMediaOverlay(true)
        surfaceHolder = vidSurface.holder
        surfaceHolder?.addCallback(this)
        // Making the surface visible lets it be created, which calls surfaceCreated.
        vidSurface.visibility = View.VISIBLE
    }

    private fun hideTutorial() {
        try {
            mediaPlayer?.let {
                it.stop()
                it.reset()
                it.release()
                mediaPlayer = null
            }
        } catch (e: IllegalStateException) {
            AppLog.logException(e)
        }

        smallTutorialWindow.visibility = View.GONE
        vidSurface.visibility = View.GONE
    }

    companion object {

        private val LOCK = Any()
    }

    // endregion
}
