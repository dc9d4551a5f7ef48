package app.camera.overlay

import android.view.MotionEvent
import android.view.View

/**
 * Passes every touch to touchHandler and always consumes it, whatever the result.
 */
class OverlayTouchListener(private val touchHandler: CaptureTouchDetector) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        //capture all touch events
        touchHandler.onTouchEvent(event)
        return true //touch events will not reach screen below
    }
}
