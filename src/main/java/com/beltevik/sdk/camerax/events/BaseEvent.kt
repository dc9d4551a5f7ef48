package com.beltevik.sdk.camerax.events

/**
 * Base class for the events dispatched by this module.
 *
 */
abstract class BaseEvent : Event {

    /**
     * Null until a sender sets it, for example with the from extension.
     */
    override var source: Class<out Any>? = null
}
