/*
 * instance holds a lambda, so each instance() call creates a new EventHandler executor wrapped as
 * a coroutine dispatcher.
 */
package com.beltevik.sdk.camerax.aggregation

import com.beltevik.sdk.camerax.aggregation.dispatch.FileFilters
import kotlinx.coroutines.asCoroutineDispatcher

internal class EventHandlerProvider {


    companion object {
        val instance = {
            FileFilters.createExecutor("EventHandler").asCoroutineDispatcher()
        }
    }


}
