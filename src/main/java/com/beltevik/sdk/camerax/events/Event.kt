package com.beltevik.sdk.camerax.events

/**
 * An event carrying its source and its creation time.
 *
 */
interface Event {

    /**
     * Class of the object responsible for sending the event.
     */
    var source: Class<out Any>?

    /**
     * Timestamp of the event creation in nanoseconds.
     */
    val timestamp: Long
}
