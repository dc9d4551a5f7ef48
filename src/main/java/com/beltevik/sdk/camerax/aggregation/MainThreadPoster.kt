/*
 * One lazily built instance wraps a single main-looper Handler, so posted actions run on the main
 * thread in posting order.
 */
package com.beltevik.sdk.camerax.aggregation

import android.os.Handler
import android.os.Looper

/** Posts work to the main thread. */
class MainThreadPoster private constructor() {
    private val handler = Handler(Looper.getMainLooper())

    fun post(action: () -> Unit) {
        handler.post(action)
    }

    companion object {
        private val instance by lazy { MainThreadPoster() }

        @JvmStatic
        fun get() = instance
    }
}
