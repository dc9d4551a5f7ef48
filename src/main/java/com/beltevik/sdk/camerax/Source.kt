/*
 * Declares a lifecycle-aware event source whose dispatcher can be swapped after creation, and a
 * reflective factory that builds any implementation from a dispatcher and a lifecycle controller.
 */
package com.beltevik.sdk.camerax

import com.beltevik.sdk.camerax.events.Event
import androidx.lifecycle.LifecycleObserver

interface Source: LifecycleObserver, EventListener, LifecycleController.LifecycleKnower {

    var eventDispatcher: Dispatcher<Event>

    override val lifecycleController: LifecycleController

    val ready: Boolean

    fun destroy()

    companion object {
        @JvmStatic
        fun <S : Source> create(sourceClass: Class<S>, eventDispatcher: Dispatcher<Event>?, lifecycleController: LifecycleController) : S{
            try {
                return sourceClass.getDeclaredConstructor(
                        Dispatcher::class.java,
                        LifecycleController::class.java
                ).newInstance(eventDispatcher, lifecycleController)
            } catch (ex: Exception) {
                // Reached on any exception from the constructor path, even one thrown inside the
                // constructor; invoke with a null receiver needs create to be static, such as a
                // JvmStatic companion method.
                return sourceClass.getMethod(
                        "create", Dispatcher::class.java,
                        LifecycleController::class.java
                ).invoke(null, eventDispatcher, lifecycleController) as S
            }
        }
    }
}
