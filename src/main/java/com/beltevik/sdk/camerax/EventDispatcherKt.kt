package com.beltevik.sdk.camerax

import com.beltevik.sdk.camerax.aggregation.MainThreadPoster


inline fun <T> Dispatcher<T>.launchSend(event: T) {
    channel.trySend(event)
}

/**
 * Runs sendEvent and then action, in that order, on the main-thread poster.
 */
inline fun <T> Dispatcher<T>.postSend(event: T, noinline action: (() -> Unit)? = null) {
    MainThreadPoster.get().post { sendEvent(event); action?.invoke(); }
}

/** The same, in the call form the camera classes use: launchSend(dispatcher, event). */
@JvmName("launchSendTo")
fun <T> launchSend(dispatcher: Dispatcher<T>, event: T) = dispatcher.launchSend(event)
