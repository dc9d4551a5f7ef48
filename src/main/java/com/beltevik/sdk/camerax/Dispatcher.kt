/*
 * Event sender for type T, exposing a coroutine channel beside sendEvent.
 */
package com.beltevik.sdk.camerax

import kotlinx.coroutines.channels.Channel

interface Dispatcher<T> : LifecycleController.LifecycleKnower {
    val channel: Channel<T>
    fun sendEvent(event: T)
}
