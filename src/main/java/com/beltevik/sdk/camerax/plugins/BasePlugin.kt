/*
 * Base plugin that registers itself with the lifecycle controller when constructed and passes
 * destroy and event calls on to its child plugins. On destroy, it unregisters itself before
 * destroying the children.
 */
package com.beltevik.sdk.camerax.plugins

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.Plugin
import com.beltevik.sdk.camerax.events.Event

open class BasePlugin(
    override var eventDispatcher: Dispatcher<Event>,
    override val lifecycleController: LifecycleController
) : Plugin {

    override val plugins = mutableSetOf<Plugin>()
    init {
        lifecycleController.register(this)
    }

    override fun destroy() {
        lifecycleController.unregister(this)
        plugins.forEach{ it.destroy()}
    }

    override fun onEvent(event: Event) {
        plugins.forEach{ it.onEvent(event)}
    }
}
