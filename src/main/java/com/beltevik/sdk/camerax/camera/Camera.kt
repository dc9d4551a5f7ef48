/*
 * Declares the open, close and release calls of one camera device, its control, info and lifecycle
 * accessors, and its states. It also receives control update callbacks.
 */
package com.beltevik.sdk.camerax.camera

import com.beltevik.sdk.camerax.LifecycleController

/** One camera device with its state machine. */
interface Camera : CameraControl.ControlUpdateListener {
    enum class State { UNINITIALIZED, INITIALIZED, OPENING, OPENED, CLOSING, CLOSED, REOPENING, RELEASING, RELEASED }

    fun open()
    fun close()
    fun release()
    fun getCameraControl(): CameraControl
    fun getCameraInfo(): CameraInfo
    fun getLifecycleController(): LifecycleController
}
