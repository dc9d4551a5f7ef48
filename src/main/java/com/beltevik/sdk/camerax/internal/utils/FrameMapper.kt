package com.beltevik.sdk.camerax.internal.utils

import app.gl.GlCommandThread
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.asCoroutineDispatcher

/**
 * The dispatchers of a recording: frames are mapped to the native image sources on the frame
 * processor's GL input thread; the drain loop runs on the main thread.
 */
class FrameMapper(private val inputQueue: GlCommandThread) {
    private val glDispatcher: CoroutineDispatcher by lazy { inputQueue.handler.asCoroutineDispatcher("FrameMapper") }

    fun dispatcher(): CoroutineDispatcher = glDispatcher

    fun main(): CoroutineDispatcher = Dispatchers.Main
}
