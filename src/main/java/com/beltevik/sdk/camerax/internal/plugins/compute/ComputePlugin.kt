/*
 * Hands camera frames to a suspend compute listener as YUV copies, one at a time. onEvent starts a
 * background job for a CameraBundleEvent only when compute is allowed, interception is on and no
 * earlier job is still running. Frames that arrive meanwhile are not copied. Every event is then
 * passed on to the base plugin.
 */
package com.beltevik.sdk.camerax.internal.plugins.compute

import kotlinx.coroutines.async
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.controls.ComputeControl
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.sdk.events.CameraBundleEvent
import com.beltevik.sdk.camerax.plugins.BasePlugin
import com.beltevik.sdk.common.LansatorSDK
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import java.nio.ByteBuffer

class ComputePlugin(eventDispatcher: Dispatcher<Event>,
                    lifecycleController: LifecycleController
) : BasePlugin(eventDispatcher, lifecycleController), ComputeControl {

    private var cachedBuffer: ByteBuffer? = null
    override var interceptingEnabled: Boolean = false
    override var computeListener: (suspend ((ByteBuffer, Int, Int, Int) -> Unit))? = null

    private var computeJob: Deferred<Unit>? = null

    override fun onEvent(event: Event) {
        if (LansatorSDK.ALLOW_COMPUTE && event is CameraBundleEvent) {
            val cJ = computeJob
            // A null or completed job means the listener is free. Otherwise this frame is skipped
            // rather than queued.
            if (interceptingEnabled && (cJ == null || cJ.isCompleted)) {
                val frame = event.lansatorCameraFrame
                // The frame is retained before launch so it outlives this event. The job releases
                // it once the pixels are copied, or on completion if that never happened.
                frame.retain()
                var released = false
                computeJob = lifecycleController.async(Dispatchers.Default) {
                    // The previous cachedBuffer is passed in, and whatever cloneYuv returns is
                    // kept for the next call. Width and height are read before release so the
                    // frame is not touched afterwards.
                    cachedBuffer = frame.cloneYuv(cachedBuffer)
                    val w = frame.width
                    val h = frame.height
                    frame.release()
                    released = true
                    cachedBuffer?.let {
                        computeListener?.invoke(it, w, h, 1)
                    }
                }
                computeJob?.invokeOnCompletion { if (!released) frame.release() }
            }
        }
        super.onEvent(event)
    }
}
