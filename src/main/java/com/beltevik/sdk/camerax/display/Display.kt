package com.beltevik.sdk.camerax.display

import android.view.Surface

/** Base display abstraction */
interface Display {
    /**
     * Set this before the surface becomes available, or the one-time ready call is missed.
     */
    var readyListener: ReadyListener?

    /**
     * Broadcasts when the system is ready to begin displaying the camera stream
     */
    interface ReadyListener {
        /**
         * Called when the output surface is ready to display camera preview.
         *
         * @param surface the surface the camera preview should stream into
         */
        fun onDisplayReady(surface: Surface?)
    }
}
