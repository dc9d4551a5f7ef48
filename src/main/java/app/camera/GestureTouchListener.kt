/*
 * Passes every touch on the view to a GestureDetector and returns whether the detector consumed
 * it.
 */
package app.camera

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

class GestureTouchListener(private val detector: GestureDetector) : View.OnTouchListener {

    override fun onTouch(view: View, e: MotionEvent): Boolean {
        return detector.onTouchEvent(e)
    }
}
