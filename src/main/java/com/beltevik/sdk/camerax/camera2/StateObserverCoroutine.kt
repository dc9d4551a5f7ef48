package com.beltevik.sdk.camerax.camera2

import androidx.lifecycle.Lifecycle
import com.beltevik.sdk.camerax.LifecycleController

internal class StateObserverCoroutine(
    @JvmField val knower: LifecycleController.LifecycleKnower,
    private val camera: Camera2,
    @JvmField val openAction: CameraOpenAction
) {

    /**
     * The lifecycle owner follows the knower's lifecycle. State changes are acted on only while at
     * least STARTED.
     */
    suspend fun observeState() = camera.stateLiveData.observe(CameraLifecycleOwner(this)) { state ->
        if (with(knower) { knower isAtLeast Lifecycle.State.STARTED }) {
            // A camera closed while started is reopened by running the open action, which creates
            // a fresh camera.
            if (state == CameraState.CLOSED) {
                openAction.invoke()
            } else if (state == CameraState.READY) {
                // activate new camera when already started and the new camera is already ready
                camera.activate()
            }
        }
    }
}
