/*
 * Single callback that receives each Event delivered to a listener.
 */
package com.beltevik.sdk.camerax

import com.beltevik.sdk.camerax.events.Event

interface EventListener {
    fun onEvent(event: Event)
}
