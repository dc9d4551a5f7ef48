/*
 * Carries a device orientation value, stamped with System.nanoTime when created.
 */
package com.beltevik.sdk.camerax.internal.sdk.events

import com.beltevik.sdk.camerax.events.BaseEvent

data class DeviceOrientationEvent(val deviceOrientation: Int) : BaseEvent() {
    override val timestamp: Long = System.nanoTime()
}
