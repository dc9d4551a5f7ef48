/*
 * Hides the overlay's recording message when run on a handler.
 */
package app.camera.overlay

import android.view.View

class RecMessageHider(private val overlay: RecordingOverlay) : Runnable {
    override fun run() {
        overlay.recMessage.visibility = View.GONE
    }
}
