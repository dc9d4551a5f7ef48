/*
 * Pairs camera frames with capture results of the same timestamp, attaches the IMU sensor events
 * queued at that moment, and posts the bundle to the outer dispatcher. Input comes through an
 * unbounded channel drained by a coroutine, or through direct sendEvent calls. Plain Events pass
 * straight through, while frames, results and IMU provider changes update queues held under one
 * lock. Each accepted frame is retained and must later be released.
 */
package com.beltevik.sdk.camerax.aggregation

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.TotalCaptureResult
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.imu.SensorEventQueueProvider
import com.beltevik.sdk.camerax.internal.sdk.events.CameraBundleEvent
import com.beltevik.sdk.camerax.internal.sdk.events.CaptureResultEvent
import com.beltevik.sdk.camerax.internal.sdk.events.LansatorCameraFrameEvent
import com.beltevik.sdk.camerax.internal.sdk.events.ImuProviderEvent
import com.beltevik.sdk.camerax.internal.utils.TimeBase
import com.beltevik.sdk.camerax.postSend
import com.beltevik.sdk.camerax.aggregation.dispatch.FileFilters
import beltevik.vislib.SensorEvent
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import java.util.concurrent.ConcurrentLinkedQueue

internal class CaptureSyncDispatcher(internal val eventDispatcher: Dispatcher<Event>, override val lifecycleController: LifecycleController): Dispatcher<Any> {

    /**
     * Int.MAX_VALUE is the unlimited capacity in kotlinx channels, so senders never suspend.
     */
    override val channel: Channel<Any> = Channel(Int.MAX_VALUE)

    private val lock = Any()
    private var enabled = true
    /**
     * Frames still waiting for a result, in arrival order; each holds one retain taken in
     * sendEvent.
     */
    private val pendingFrames: ConcurrentLinkedQueue<LansatorCameraFrameEvent> = ConcurrentLinkedQueue()
    /**
     * Results waiting for a frame; a result may stay after matching when frames from other
     * physical cameras can still claim it.
     */
    private val pendingResults: ConcurrentLinkedQueue<CaptureResultEvent> = ConcurrentLinkedQueue()
    private var imuProvider: SensorEventQueueProvider? = null
    private var sensorTimeBase: TimeBase = TimeBase.TIME_BASE_UNKNOWN
    private var frameTimeBase: TimeBase = TimeBase.TIME_BASE_UNKNOWN

    init {
        // drain the channel and route every received event through sendEvent
        launch(FileFilters.eventHandlerContext()) {
            channel.consumeEach {
                sendEvent(it)
            }
        }
    }

    private fun dispatchFrame(frameEvent: LansatorCameraFrameEvent, captureResult: TotalCaptureResult) {
        // The provider's queued sensor events are changed in place: converted from the sensor time
        // base to the frame time base, then divided by 10^9, before being sent with the frame.
        val events = imuProvider?.eventQueue ?: emptyList()
        if(events.isNotEmpty()){
            updateTimeBase(events.first())
        }
        for(event in events) {
            event.timestamp = sensorTimeBase.convert(event.timestamp, frameTimeBase) / 1000000000L
        }
        eventDispatcher.postSend(CameraBundleEvent(frameEvent, captureResult, events)) {
            frameEvent.lansatorCameraFrame.release()
        }
    }

    private fun updateTimeBase(event: SensorEvent) {
        // The sensor base is fixed only after a frame has fixed the frame base, and then only
        // once.
        if (frameTimeBase == TimeBase.TIME_BASE_UNKNOWN) { // not yet established
            return
        }
        if (sensorTimeBase == TimeBase.TIME_BASE_UNKNOWN) { // establish base if necessary
            sensorTimeBase = TimeBase.fromTimestamp(event.timestamp.toLong())
        }
    }

    internal fun clearPendingFrames() {
        synchronized(lock){
            // Releases the retain each queued frame got on arrival; results need no release.
            pendingFrames.forEach {
                it.lansatorCameraFrame.release()
            }
            pendingFrames.clear()
            pendingResults.clear()
        }
    }

    fun getEventDispatcher(): Dispatcher<Event> = DispatcherAdapter(this)

    override fun sendEvent(event: Any) {
        when(event){
            is ImuProviderEvent, is CaptureResultEvent, is LansatorCameraFrameEvent -> {
                if(!enabled) return
            }
            is Event -> {
                eventDispatcher.sendEvent(event)
                return
            }
            else -> {
                return
            }
        }
        // The lock serialises the channel consumer with direct sendEvent calls, for example
        // through DispatcherAdapter.
        synchronized(lock){
            when (event) {
                is ImuProviderEvent.Registered -> {
                    imuProvider = event.provider
                }
                is ImuProviderEvent.Unregistered -> {
                    imuProvider = null
                }
                is LansatorCameraFrameEvent -> {
                    if(frameTimeBase == TimeBase.TIME_BASE_UNKNOWN){
                        frameTimeBase = TimeBase.fromTimestamp(event.lansatorCameraFrame.getTimestamp())
                    }
                    // The retain taken here is undone by the release in dispatchFrame's callback,
                    // in the stale-frame loop of the result branch, or in clearPendingFrames.
                    event.lansatorCameraFrame.retain()
                    // Results older than this frame are dropped unmatched; with results at 10 and
                    // 20 and a frame at 20, the result at 10 is discarded and the one at 20
                    // matches.
                    var head: CaptureResultEvent? = pendingResults.peek()
                    while( head != null && head.timestamp < event.timestamp) {
                        pendingResults.poll()
                        head = pendingResults.peek()
                    }
                    // A physical result for this frame's camera leaves the shared result queued
                    // for other cameras' frames; without one, the logical result is consumed and
                    // sent whole.
                    if(head != null && head.timestamp == event.timestamp) {
                        val result = head.captureResult.getPhysicalCaptureResult(event.lansatorCameraFrame.getCameraId())
                        if(result != null){
                            dispatchFrame(event, result)
                        } else {
                            pendingResults.poll()
                            dispatchFrame(event, head.captureResult)
                        }

                    } else {
                        pendingFrames.add(event)
                    }
                }
                is CaptureResultEvent -> {
                    var head: LansatorCameraFrameEvent? = pendingFrames.peek()
                    // Frames older than this result are dropped and released unmatched.
                    while( head != null && head.timestamp < event.timestamp) {
                        pendingFrames.poll()
                        try {
                            head.lansatorCameraFrame.release()
                        } catch (ex: Exception){
                            // failures to release the frame are ignored
                        }
                        head = pendingFrames.peek()
                    }

                    // Mirrors the frame branch: with a physical result the result is queued for
                    // other cameras' frames; the matched frame is removed either way.
                    if(head != null && head.timestamp == event.timestamp) {
                        val result = event.captureResult.getPhysicalCaptureResult(head.lansatorCameraFrame.getCameraId())
                        if(result != null){
                            pendingResults.add(event)
                            dispatchFrame(head, result)
                        } else {
                            dispatchFrame(head, event.captureResult)
                        }
                        pendingFrames.poll()
                    } else {
                        pendingResults.add(event)
                    }
                }
            }
        }
    }
}
