package com.beltevik.sdk.camerax

import d.a.i2.f_2

/**
 * Events can go into channel directly or through sendEvent.
 */
interface Dispatcher<T> : LifecycleController.LifecycleKnower {
    val channel: f_2<T>
    fun sendEvent(event: T)
}
