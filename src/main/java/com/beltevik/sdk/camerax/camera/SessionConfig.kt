/*
 * Declares what a capture session is opened and run with: request values, state and capture
 * callbacks, outputs, tag and template. It offers two ways to build a request from these, with or
 * without an extra config.
 */
package com.beltevik.sdk.camerax.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest

/** Everything a capture session is opened with. */
interface SessionConfig {
    var config: Config
    val sessionStateCallbacks: MutableSet<CameraCaptureSession.StateCallback>
    val cameraCaptureCallbacks: MutableSet<CameraCaptureCallback>
    val outputConfigs: Set<OutputConfig>
    var tag: String?
    var template: Int
    /**
     * Either builder may return null, and Camera2CaptureSession then sends nothing for that
     * request.
     */
    fun buildCaptureRequest(device: CameraDevice?): CaptureRequest.Builder?
    fun buildCaptureRequest(device: CameraDevice?, config: Config): CaptureRequest.Builder?
}

/** Collects the parts of a [SessionConfig]. */
interface SessionConfigBuilder {
    var tag: String?
    var config: Config
    var template: Int
    val sessionStateCallbacks: MutableSet<CameraCaptureSession.StateCallback>
    val cameraCaptureCallbacks: MutableSet<CameraCaptureCallback>
    val outputConfigs: Set<OutputConfig>
}
