/*
 * Opens a camera for the configured id and configures it with the source's session builder. If the
 * lifecycle is already at least STARTED, it activates the camera right away, then stores the
 * camera on the source.
 */
package com.beltevik.sdk.camerax.camera2

import androidx.lifecycle.Lifecycle
import com.beltevik.sdk.camerax.LifecycleController

internal class CameraOpenAction(
    private val owner: CameraOpenContext,
    private val knower: LifecycleController.LifecycleKnower
) : () -> Unit {

    override fun invoke() {
        val source = owner.source
        val camera = (Camera2Factory
            .createCamera(owner.config.cameraId, source.eventDispatcher, knower.getLifecycleController()) as Camera2)
            .apply {
                configure(source.sessionBuilder)
            }

        // initially (re-)activate camera when it's already at least in started status
        if (with(knower) { knower isAtLeast Lifecycle.State.STARTED }) {
            camera.activate()
        }
        source.camera = camera
    }
}
