/*
 * Presents a CaptureSyncDispatcher as a Dispatcher<Event>, sharing its lifecycle controller and
 * its channel under an unchecked cast; sendEvent goes to the wrapped sendEvent, so Events skip the
 * channel and reach the outer dispatcher at once.
 */
package com.beltevik.sdk.camerax.aggregation

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.events.Event
import kotlinx.coroutines.channels.Channel

internal class DispatcherAdapter(private val dispatcher: CaptureSyncDispatcher): Dispatcher<Event> {

    override val lifecycleController: LifecycleController
        get() = dispatcher.lifecycleController

    override val channel: Channel<Event>
        get() = dispatcher.channel as Channel<Event>

    override fun sendEvent(event: Event) {
        dispatcher.sendEvent(event)
    }
}
