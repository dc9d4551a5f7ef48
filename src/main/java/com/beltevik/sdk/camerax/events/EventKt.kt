@file:JvmName("EventKt")

package com.beltevik.sdk.camerax.events

/**
 * Infix function that returns this [Event] and sets the source.
 *
 * @param [source] Class of the object that created the event.
 */
infix fun <T : Event> T.from(source: Class<out Any>): T {
    // Changes this instance in place and returns it, allowing chaining.
    this.source = source
    return this
}

/** The same, in the call form the plugins use: from(event, source). */
@JvmName("fromSource")
fun <T : Event> from(event: T, source: Class<out Any>): T = event.from(source)
