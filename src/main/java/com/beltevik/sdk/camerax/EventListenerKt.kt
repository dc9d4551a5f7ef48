/*
 * Delivers events to non-null listeners whose class is not the event's source.
 */
package com.beltevik.sdk.camerax

import com.beltevik.sdk.camerax.events.Event

fun EventListener?.onSaveEvent(event: Event) {
    if (this != null && this::class.java != event.source) {
        onEvent(event)
    }
}
