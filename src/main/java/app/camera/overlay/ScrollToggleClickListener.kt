/*
 * On click, waits 100 ms through the clicked view, then returns the overlay's horizontal scroll to
 * its start.
 */
package app.camera.overlay

import android.view.View

class ScrollToggleClickListener(private val overlay: RecordingOverlay) : View.OnClickListener {
    override fun onClick(v: View) {
        v.postDelayed(object : Runnable {
            override fun run() { //reset scroll position to default
                overlay.resetHorizontalScroll()
            }
        }, 100)
    }
}
