/*
 * Keeps the plugins a fabric is built from and passes work on to them: onEvent hands each event to
 * every plugin, and destroy, also tied to the lifecycle ON_DESTROY event, destroys each plugin.
 */
package com.beltevik.sdk.camerax.fabrics

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.Fabric
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.Plugin
import com.beltevik.sdk.camerax.events.Event
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import kotlin.coroutines.CoroutineContext

/**
 * Base class for [Fabric] implementations that should hold a default set of plugins
 *
 */
open class BaseFabric(
    final override var eventDispatcher: Dispatcher<Event>,
    final override val lifecycleController: LifecycleController) : Fabric{

    val coroutineContext: CoroutineContext = lifecycleController.coroutineContext

    /**
     * A linked set keeps insertion order and ignores duplicates, so each plugin is reached once,
     * in the order it was added.
     */
    override val plugins: MutableSet<Plugin> = linkedSetOf()

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    override fun destroy() {
        plugins.forEach { p -> p.destroy() }
    }

    override fun onEvent(event: Event) {
        plugins.forEach { it.onEvent(event) }
    }
}
