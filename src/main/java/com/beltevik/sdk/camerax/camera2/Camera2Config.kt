/*
 * Holds per-request settings as a map from CaptureRequest keys to values, plus a capture callback,
 * tag, target surfaces and template; apply merges another config into this one and returns this.
 */
package com.beltevik.sdk.camerax.camera2

import android.hardware.camera2.CaptureRequest
import android.view.Surface

import com.beltevik.sdk.camerax.camera.CameraCaptureCallback
import com.beltevik.sdk.camerax.camera.Config

/** Implementation of camera config using [CaptureRequest] keys */
class Camera2Config : Config {

    private val config: HashMap<CaptureRequest.Key<*>, Any?> = HashMap<CaptureRequest.Key<*>, Any?>()

    override var callback: CameraCaptureCallback? = null
    override var tag: String? = null

    override var configSurfaceOnly: Boolean = false
    override var surfaces: Set<@JvmSuppressWildcards Surface>? = null
    override var template: Int? = null

    /**
     * Keys from the other config overwrite matching ones here, but tag and surfaces are replaced
     * outright, while callback, template and configSurfaceOnly keep their current values.
     */
    override fun apply(config: Config): Config {
        this.config.putAll(config.get())
        tag = config.tag
        surfaces = config.surfaces
        return this
    }

    override fun clear() {
        config.clear()
    }

    override fun get(): HashMap<CaptureRequest.Key<*>, Any?> = config

    override fun put(key: CaptureRequest.Key<*>, value: Any?): Any? = config.put(key, value)
}
