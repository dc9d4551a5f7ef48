/*
 * Marks capture start and stop, each stamped with System.nanoTime at creation.
 */
package com.beltevik.sdk.camerax.internal.sdk.events

import com.beltevik.sdk.camerax.events.BaseEvent

sealed class CaptureEvent : BaseEvent() {
    class Start : CaptureEvent()
    class Stop : CaptureEvent()
    override val timestamp: Long = System.nanoTime()
}
