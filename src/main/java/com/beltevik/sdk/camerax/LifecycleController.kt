/*
 * Ties coroutines and observers to one Android Lifecycle. It observes that lifecycle from
 * construction and serves as a main-thread coroutine scope whose job is cancelled on ON_DESTROY,
 * which then runs the completion callback given at construction. LifecycleKnower lets holders
 * launch in that scope and compare states.
 */
package com.beltevik.sdk.camerax

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class LifecycleController(internal val lifecycle: Lifecycle, initialError: (Throwable?) -> Unit) : LifecycleObserver, CoroutineScope {

  /**
   * Rebuilt on each access, but always combines Main with the current job, so every launched
   * coroutine is its child and ON_DESTROY cancels it.
   */
  override val coroutineContext: CoroutineContext
    get() = Dispatchers.Main + job

  /**
   * Once onDestroy cancels the job, initialError receives a CancellationException.
   */
  private var job: Job = Job().apply { invokeOnCompletion(initialError) }

  init {
    lifecycle.addObserver(this)
  }

  fun release() {
    lifecycle.removeObserver(this)
  }

  fun register(observer: LifecycleObserver) {
    lifecycle.addObserver(observer)
  }

  fun unregister(observer: LifecycleObserver) {
    lifecycle.removeObserver(observer)
  }

  interface LifecycleKnower {
    val lifecycleController: LifecycleController

    infix fun LifecycleKnower.isAtLeast(state: Lifecycle.State): Boolean {
      // Lifecycle.State is ordered, so RESUMED counts as at least STARTED.
      return lifecycleController.lifecycle.currentState.compareTo(state) >= 0
    }

    fun LifecycleKnower.launch(
      context: CoroutineContext = EmptyCoroutineContext,
      start: CoroutineStart = CoroutineStart.DEFAULT,
      function: suspend LifecycleKnower.() -> Unit
    ) {
      // Runs in the knower's scope, with this instance as the block's receiver
      lifecycleController.launch(context, start) { function(this@LifecycleKnower) }
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  fun onDestroy(owner: LifecycleOwner) {
    job.cancel()
  }
}
