/*
 * Shows a thumbnail of the last recording as a child overlay. createView inflates it hidden. When
 * capture stops, events show a placeholder with progress, and once capture completes they load the
 * recorded file. Loading goes through an ImageLoadTask given the thumbnail view and an
 * OverlayHolder for this overlay; a new load cancels the one before it. Failure or premature
 * termination hides both the container and progress.
 */
package app.camera.overlay

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.util.ImageLoadTask
import com.beltevik.lansator.R
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.model.CaptureEvent
import java.io.File

class ThumbnailOverlay : RecordingEventOverlay() {
    /**
     * The task currently loading, if any; each loadThumbnail call replaces it.
     */
    var thumbnailLoader: ImageLoadTask? = null

    internal lateinit var thumbContainer: View
    private lateinit var thumb: ImageView
    internal lateinit var progressView: View

    private lateinit var defaultColor: Drawable

    override fun createView(
        layoutInflater: LayoutInflater,
        parent: ViewGroup,
        attachToParent: Boolean
    ): View {
        view = layoutInflater.inflate(R.layout.camera_lansator_thumb_overlay, parent, true)

        thumbContainer = view!!.findViewById<View>(R.id.thumb_container)!!
        thumbContainer.visibility = View.GONE

        thumb = view!!.findViewById<ImageView>(R.id.thumb)!!
        progressView = view!!.findViewById<View>(R.id.progress)!!
        // Flat colour shown in thumb until the real thumbnail loads.
        defaultColor =
            ColorDrawable(ContextCompat.getColor(parent.context, R.color.g_COLOR_MEDIUM))

        return view!!
    }

    override fun onRecordingEvent(event: CameraRecordingEvent) {
        if (event is CameraRecordingEvent.TerminatedPrematurely) {
            hideThumbnail()
        } else if (event is CameraRecordingEvent.CaptureEvent) {
            // Posted so the view changes happen on the UI thread.
            view!!.post(object : Runnable {
                override fun run() {
                    when (event.event.captureStatus) {
                        CaptureEvent.CaptureStatus.CAPTURE_IN_PROGRESS -> {
                            thumbContainer.visibility = View.GONE
                        }

                        CaptureEvent.CaptureStatus.CAPTURE_STOPPED -> {
                            thumb.setImageDrawable(defaultColor)
                            progressView.visibility = View.VISIBLE
                            thumbContainer.visibility = View.VISIBLE
                            // Cleared so the container carries no tag from the previous recording.
                            thumbContainer.tag = null
                        }

                        CaptureEvent.CaptureStatus.CAPTURE_FAILED -> hideThumbnail()
                        CaptureEvent.CaptureStatus.CAPTURE_COMPLETED -> loadThumbnail(event.event.recordedLansatorLocation)
                        else -> {}
                    }
                }
            })
        }
    }

    fun loadThumbnail(file: File?) {
        // Cancels any earlier task before starting a new one, so only the latest file is loaded.
        thumbnailLoader?.cancel(true)
        thumbnailLoader = ImageLoadTask(file, thumb, OverlayHolder(this))
        thumbnailLoader?.execute()
    }

    fun loadThumbnail(lansatorCacheLocation: String?) {
        // A null path becomes a null File and is passed on as is.
        loadThumbnail(lansatorCacheLocation?.let { File(it) })
    }

    fun getThumbContainer(): View = thumbContainer

    fun hideThumbnail() {
        progressView.visibility = View.GONE
        thumbContainer.visibility = View.GONE
    }

    /** What the load task calls back to: the overlay whose views it fills. */
    class OverlayHolder(val overlay: ThumbnailOverlay) : ImageLoadTask.TaskCallback
}
