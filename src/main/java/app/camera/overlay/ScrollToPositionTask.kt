package app.camera.overlay

import android.view.View
import android.widget.HorizontalScrollView
import com.beltevik.lansator.R

/**
 * actionId is used as an x offset in pixels. The scroll view is raised above its siblings first.
 */
class ScrollToPositionTask(
    private val overlay: RecordingOverlay,
    private val actionId: Int
) :
    Runnable {
    override fun run() {
        val scrollView =
            overlay.view!!.findViewById<View>(R.id.horizontalScrollView) as HorizontalScrollView
        scrollView.bringToFront()
        scrollView.smoothScrollTo(actionId, 0)
    }
}
