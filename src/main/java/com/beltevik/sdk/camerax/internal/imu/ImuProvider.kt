/*
 * Collects sensor events into one of two bounded stacks and lets a consumer drain them.
 * onSensorEvent appends to the active stack, while getEventQueue switches writing to the other
 * slot and hands back the filled stack. Both paths lock the buffers array, so a drain never
 * interleaves with an append. Sensor access follows the lifecycle: start creates an
 * ImuSensorManager and attaches this callback, stop releases it, and each step is announced
 * through the dispatcher as a registered or unregistered event.
 */
package com.beltevik.sdk.camerax.internal.imu

import app.media2.BoundedStack
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.internal.sdk.events.ImuProviderEvent
import com.beltevik.sdk.camerax.launchSend
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import beltevik.vislib.SensorEvent
import java.util.Stack

internal class ImuProvider(private val eventDispatcher: Dispatcher<Any>,
    private val lifecycleController: LifecycleController) : SensorEventCallback, LifecycleObserver,
    SensorEventQueueProvider {

    private val bufferA: BoundedStack<SensorEvent> = createBuffer()
    private val bufferB: BoundedStack<SensorEvent> = createBuffer()
    private val buffers = arrayOf(bufferA, bufferB)
    private var activeIndex = 0
    private val activeBuffer: BoundedStack<SensorEvent>
        get() = buffers[activeIndex]

    // Switches writing to the other buffer and hands out the filled one, replacing it with a fresh buffer.
    private fun swapBuffers(): BoundedStack<SensorEvent> {
        synchronized(buffers) {
            val last = activeIndex
            // Flips between slots 0 and 1: abs(0 - 1) is 1 and abs(1 - 1) is 0.
            activeIndex = Math.abs(activeIndex - 1)
            val cpy = buffers[last]
            // The returned stack is detached from the array, so the caller can read it without the
            // lock while new events go to a fresh stack.
            buffers[last] = createBuffer()
            return cpy
        }
    }

    private fun createBuffer(): BoundedStack<SensorEvent> = BoundedStack(2000)

    override fun getEventQueue(): Stack<SensorEvent> = swapBuffers()

    override fun onSensorEvent(timeStamp: Long, event: SensorEvent) {
        // The callback's timestamp overwrites the event's own and is stored as a Double.
        event.timestamp = timeStamp.toDouble()
        synchronized(buffers) {
            activeBuffer.add(event)
        }
    }

    private var orientationTracker: ImuSensorManager? = null

    init {
        lifecycleController.register(this)
    }

    fun hasAccelerometer() = orientationTracker?.hasAccelerometer() ?: false
    fun hasGravity() = orientationTracker?.hasGravity() ?: false
    fun hasCompass() = orientationTracker?.hasCompass() ?: false

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        synchronized(buffers) {
            buffers.forEach { it.clear() }
        }
        getEventQueue()
        lifecycleController.unregister(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        if (orientationTracker == null) {
            orientationTracker = ImuSensorManager()
        }
        orientationTracker?.setListener(this)
        eventDispatcher.launchSend(ImuProviderEvent.Registered(this))
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        orientationTracker?.release()
        orientationTracker = null
        eventDispatcher.launchSend(ImuProviderEvent.Unregistered(this))
    }
}
