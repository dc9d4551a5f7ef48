package app.camera.overlay

import android.view.View
import android.widget.HorizontalScrollView
import com.beltevik.lansator.R

/**
 * xOffset is in pixels. The scroll view is raised above its siblings first.
 */
class ScrollToPositionTask(
    private val overlay: RecordingOverlay,
    private val xOffset: Int
) :
    Runnable {
    override fun run() {
        val scrollView =
            overlay.view!!.findViewById<View>(R.id.horizontalScrollView) as HorizontalScrollView
        scrollView.bringToFront()
        scrollView.smoothScrollTo(xOffset, 0)
    }
}
