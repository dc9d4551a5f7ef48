/*
 * Watches camera state changes and calls the outer observer's openAction when the camera reports
 * RELEASED.
 */
package com.beltevik.sdk.camerax.camera2;

import androidx.lifecycle.Observer;

import com.beltevik.sdk.camerax.camera.Camera;

public final class CameraStateObserver<T> implements Observer<Camera.State> {
    public final StateObserverCoroutine camera;

    public CameraStateObserver(StateObserverCoroutine outer) {
        this.camera = outer;
    }

    @Override
    public final void onChanged(Camera.State state) {
        // All states other than RELEASED are ignored.
        if (state == Camera.State.RELEASED) {
            camera.openAction.invoke();
        }
    }
}
