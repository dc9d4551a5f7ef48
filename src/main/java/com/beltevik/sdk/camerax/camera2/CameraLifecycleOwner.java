/*
 * Lets lifecycle-aware androidx components bind to the camera by handing out the Lifecycle held by
 * the observer's lifecycle controller.
 */
package com.beltevik.sdk.camerax.camera2;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public final class CameraLifecycleOwner implements LifecycleOwner {
    public final StateObserverCoroutine camera;

    public CameraLifecycleOwner(StateObserverCoroutine observer) {
        this.camera = observer;
    }

    @Override
    public final Lifecycle getLifecycle() {
        return this.camera.knower.getLifecycleController().getLifecycle$lansator();
    }
}
