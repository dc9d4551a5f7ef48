/*
 * A lifecycle-bound component that keeps a mutable set of child plugins and forwards events
 * through an assigned dispatcher. Sending launches a coroutine in the lifecycle scope, so delivery
 * is asynchronous.
 */
package com.beltevik.sdk.camerax

import androidx.lifecycle.LifecycleObserver
import com.beltevik.sdk.camerax.LifecycleController.LifecycleKnower
import com.beltevik.sdk.camerax.aggregation.dispatch.FileFilters
import com.beltevik.sdk.camerax.events.Event
import kotlin.coroutines.CoroutineContext

interface Plugin : LifecycleObserver, EventListener, LifecycleKnower {

  override val lifecycleController: LifecycleController

  val plugins: MutableSet<Plugin>
  /**
   * Both operators return the argument rather than the set; adding a plugin already present leaves
   * the set unchanged.
   */
  operator fun minus(other: Plugin) = run { plugins.remove(other); other }
  operator fun plus(other: Plugin) = run { plugins.add(other); other }
  operator fun plus(group: List<Plugin>) { plugins.addAll(group) }

  fun Plugin.sendEvent(event: Event, context: CoroutineContext = FileFilters.eventContext(), block: (suspend () -> Unit)? = null) {
    launch(context) {
      eventDispatcher.run {
        sendEvent(event)
        // block runs only after the dispatcher's sendEvent has returned.
        block?.invoke()
      }
    }
  }

  fun destroy()

  var eventDispatcher: Dispatcher<Event>
}
