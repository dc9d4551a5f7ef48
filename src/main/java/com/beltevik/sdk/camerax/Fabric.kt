/*
 * Contract for a camera component that is a lifecycle observer and event listener, with a
 * dispatcher and a mutable plugin set. The plus and minus operators edit that set and return the
 * plugin, or the fabric itself for lists.
 */
package com.beltevik.sdk.camerax

import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.events.Event
import androidx.lifecycle.LifecycleObserver

interface Fabric : LifecycleObserver, EventListener, LifecycleController.LifecycleKnower {
    var eventDispatcher: Dispatcher<Event>
    override val lifecycleController: LifecycleController
    val plugins: MutableSet<Plugin>

    operator fun plus(plugin: Plugin): Plugin = plugin.also { plugins.add(plugin) }
    operator fun plus(plugin: List<Plugin>) = this.apply { plugins.addAll(plugin) }
    operator fun minus(plugin: Plugin): Plugin = plugin.also { plugins.remove(plugin) }

    fun destroy()

    fun setup(cameraInfo: CameraInfo, outputConfigurations: MutableSet<OutputConfig>) {}

    companion object {
        @JvmStatic
        fun <F : Fabric> create(
            clazz: Class<F>,
            eventDispatcher: Dispatcher<Event>,
            lifecycleController: LifecycleController
        ): F = try {
            // Tries a (Dispatcher, LifecycleController) constructor first; if that throws, it
            // falls back to a static create method with the same parameters, invoked with a null
            // receiver.
            clazz.getDeclaredConstructor(Dispatcher::class.java, LifecycleController::class.java)
                .newInstance(eventDispatcher, lifecycleController)
        } catch (exception: Exception) {
            clazz.getMethod("create", Dispatcher::class.java, LifecycleController::class.java)
                .invoke(null, eventDispatcher, lifecycleController)
        } as F
    }
}
