/*
 * Announces that a sensor event queue provider was registered or unregistered, carrying the
 * provider itself so listeners can tell which one changed.
 */
package com.beltevik.sdk.camerax.internal.sdk.events

import com.beltevik.sdk.camerax.events.BaseEvent
import com.beltevik.sdk.camerax.internal.imu.SensorEventQueueProvider

internal sealed class ImuProviderEvent : BaseEvent() {
    class Registered(val provider: SensorEventQueueProvider) : ImuProviderEvent()

    class Unregistered(val provider: SensorEventQueueProvider) : ImuProviderEvent()

    override val timestamp: Long = System.nanoTime()

}
