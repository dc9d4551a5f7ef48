package com.beltevik.sdk.camerax.camera

import android.hardware.camera2.CaptureRequest
import android.view.Surface

/** A set of capture request values with the surfaces, template and callback of one request. */
interface Config {
    var callback: CameraCaptureCallback?
    var tag: String?
    var configSurfaceOnly: Boolean
    var surfaces: Set<@JvmSuppressWildcards Surface>?
    var template: Int?
    fun apply(config: Config): Config
    fun clear()
    fun get(): HashMap<CaptureRequest.Key<*>, Any?>
    fun put(key: CaptureRequest.Key<*>, value: Any?): Any?
    operator fun set(key: CaptureRequest.Key<*>, value: Any?) { put(key, value) }
}
