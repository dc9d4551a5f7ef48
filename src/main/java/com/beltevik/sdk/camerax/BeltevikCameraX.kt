package com.beltevik.sdk.camerax

import androidx.lifecycle.Lifecycle
import com.beltevik.sdk.camerax.aggregation.dispatch.FileFilters
import com.beltevik.sdk.camerax.controls.Control
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.usecase.UseCase
import app.util.AppUtils
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.sync.Mutex

/**
 * The entry point of the CameraX SDK. Use the [bind] method to sub in the UseCase you want to
 * bind to the device's camera. The SDK supports running one instance at any given time.
 */
class BeltevikCameraX<U : UseCase<out Source, out Fabric>>(lifecycle: Lifecycle, sourceClass: Class<out Source>, fabricClass: Class<out Fabric>) : Dispatcher<Event> {

  /**
   * Unlimited capacity, so sending into this channel never suspends the sender.
   */
  override val channel: Channel<Event> = Channel(Channel.UNLIMITED)

  /**
   * Runs when the controller's job completes, e.g. when it is cancelled on ON_DESTROY. Static
   * state is cleared only if this instance is still the active one, so an older instance ending
   * does not clear a newer binding.
   */
  override val lifecycleController: LifecycleController = LifecycleController(lifecycle) { _ ->
    if (_activeCamera == this) {
      _activeCamera?.apply {
        lifecycleController.unregister(source)
        lifecycleController.unregister(fabric)
      }
      _activeCamera = null
      _useCase = null
    }
  }

  val source: Source = Source.create(sourceClass, this, lifecycleController)
  val fabric: Fabric = Fabric.create(fabricClass, this, lifecycleController)

  var useCase: UseCase<*, *>? = null

  init {
    lifecycleController.register(source)
    lifecycleController.register(fabric)

    // Forward every queued event to the source and the fabric
    launch(FileFilters.eventContext()) {
      // Runs until the channel is closed or the controller's job is cancelled.
      channel.consumeEach {
        sendEvent(it)
      }
    }
  }

  /** The way for the SDK's clients to grab a hold of this Instance's Fabric */
  inline fun <reified T : Control> getControl() = fabric as? T

  /**
   * Throws ClassCastException when the fabric is not a T, where getControl returns null instead.
   */
  inline fun <reified T : Control> requireControl() = fabric as T

  override fun sendEvent(event: Event) {
    source.onEvent(event)
    fabric.onEvent(event)
  }

  companion object {
    /** The currently active instance of the [BeltevikCameraX] object */
    private var _activeCamera: BeltevikCameraX<*>? = null

    /** The UseCase which is currently running on the Beltevik CameraX SDK */
    private var _useCase: UseCase<*, *>? = null

    /**
     * _activeCamera is cleared before teardown. Each destroy call is caught on its own, so a
     * failing source still lets the fabric be destroyed and the new bind go ahead.
     */
    private fun destroy() {
      _activeCamera?.run {
        AppUtils.logError("BeltevikCameraX", "Previous camera not yet stopped, destory it, to allow new camera")
        _activeCamera = null
        source.apply {
          this@run.lifecycleController.unregister(this)
          try {
            destroy()
          } catch (e: Exception) {
            AppUtils.logError("BeltevikCameraX", "The previous active source was not gracefully stopped.")
            e.printStackTrace()
          }
        }
        fabric.apply {
          this@run.lifecycleController.unregister(this)
          try {
            destroy()
          } catch (e: Exception) {
            AppUtils.logError("BeltevikCameraX", "The previous active fabric was not gracefully stopped.")
            e.printStackTrace()
          }
        }
      }
    }

    private val mutex = Mutex(false)

    /** Binds your chosen UseCase to the camera associated with the given [Lifecycle] */
    @JvmStatic
    fun <U : UseCase<out S, out F>, S : Source, F : Fabric> bind(lifecycle: Lifecycle, uc: UseCase<out S, out F>, function: (F.() -> Unit)? = null): BeltevikCameraX<U> {
      // Only one instance may run, so any previous active camera is torn down before the new one
      // is built.
      destroy()
      val camera = BeltevikCameraX<U>(lifecycle, uc.sourceClass, uc.fabricClass)
      camera.useCase = uc
      _activeCamera = camera
      // The cast to F is unchecked because of erasure and is not verified at this point.
      function?.invoke(camera.fabric as F)
      return camera
    }

    internal val activeCamera: BeltevikCameraX<*>?
      get() = _activeCamera
  }
}
