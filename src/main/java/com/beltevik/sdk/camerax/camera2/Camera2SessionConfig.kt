/*
 * Holds the settings for one Camera2 capture session and turns them into a CaptureRequest.Builder.
 * These settings are a base Config of request keys, output configs with their surfaces, a
 * template, a tag and two callback sets. Builder collects the values, build() copies them into a
 * new instance, and set() loads them from any SessionConfig. merge layers two configs into one.
 * from starts a builder with one non-capture output that holds an optional surface and a display's
 * preview surface.
 */
package com.beltevik.sdk.camerax.camera2

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.view.Surface

import com.beltevik.sdk.camerax.camera.CameraCaptureCallback
import com.beltevik.sdk.camerax.camera.Config
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.SessionConfig
import com.beltevik.sdk.camerax.camera.SessionConfigBuilder
import com.beltevik.sdk.camerax.display.DirectDisplay

/**
 * The constructor is private, so instances come only from Builder.build().
 */
class Camera2SessionConfig private constructor(
    override var config: Config
) : SessionConfig {
    override val sessionStateCallbacks: MutableSet<CameraCaptureSession.StateCallback> = mutableSetOf()
    override val cameraCaptureCallbacks: MutableSet<CameraCaptureCallback> = mutableSetOf()
    override val outputConfigs: MutableSet<Camera2OutputConfig> = mutableSetOf()
    override var tag: String? = null
    override var template: Int = CameraDevice.TEMPLATE_PREVIEW

    @Throws(CameraAccessException::class)
    override fun buildCaptureRequest(device: CameraDevice?): CaptureRequest.Builder?{
        // Passes its own config as the override, so the same keys are set twice with the same
        // values.
        return buildCaptureRequest(device, config)
    }

    @Throws(CameraAccessException::class)
    override fun buildCaptureRequest(device: CameraDevice?, config: Config): CaptureRequest.Builder?{
        if (device == null) return null

        // A template on the override config wins; with none, the instance template is used, which
        // is TEMPLATE_PREVIEW unless changed.
        val template = config.template ?: template
        val captureRequest = device.createCaptureRequest(template)

        // Base keys are set first and override keys second, so a key present in both ends up with
        // the override's value; each key must really be a CaptureRequest.Key for the unchecked
        // cast to hold.
        with(this.config.get()) {
            forEach { (key, valueOf) ->
                captureRequest.set(key as CaptureRequest.Key<Any>, valueOf)
            }
        }

        with(config.get()){
            forEach { (key, valueOf) ->
                captureRequest.set(key as CaptureRequest.Key<Any>, valueOf)
            }
        }

        // Only outputs flagged active contribute surfaces.
        val output = outputConfigs.filter { it.active }
        val outputs = output.flatMap { it.surfaces }

        // Returns null when there is no possible target: no active output surface and no override
        // surface.
        if((outputs.isEmpty() && config.surfaces.isNullOrEmpty())) return null

        //Always add the passed surfaces
        with(config.surfaces){
            if (this != null) {
                forEach {
                    captureRequest.addTarget(it)
                }
            }
        }

        //If we have outputs and we're not flagged to ONLY use overriden surfaces/config add outputs as targets
        if(!config.configSurfaceOnly) {
            with(outputs){
                forEach {
                    captureRequest.addTarget(it)
                }
            }
        }

        // The override config's tag takes precedence over the instance tag.
        captureRequest.setTag(config.tag ?: tag)
        return captureRequest
    }

    companion object {
        fun merge(
            first: SessionConfig,
            second: SessionConfig
        ): SessionConfig {
            return Builder().apply {
                // Template and tag come only from first; second's are dropped.
                template = first.template
                tag = first.tag
                // first.config is applied here, and second.config only after everything else, so
                // second's config is layered on top.
                config.apply(first.config)

                cameraCaptureCallbacks.addAll(first.cameraCaptureCallbacks)
                cameraCaptureCallbacks.addAll(second.cameraCaptureCallbacks)

                // Non-Camera2 outputs are skipped, and the set drops entries that are equal to
                // ones already added.
                first.outputConfigs.filterIsInstance<Camera2OutputConfig>().forEach {
                    outputConfigs.add(it)
                }

                second.outputConfigs.filterIsInstance<Camera2OutputConfig>().forEach {
                    outputConfigs.add(it)
                }

                sessionStateCallbacks.addAll(first.sessionStateCallbacks)
                sessionStateCallbacks.addAll(second.sessionStateCallbacks)

                config.apply(second.config)
            }.build()
        }

        internal val DEFAULT_RESOLUTION = ImageResolution.TARGET_1920x1080

        @JvmStatic
        fun from(
            surface:Surface? = null,
            display: DirectDisplay? = null,
            size: ImageResolution = DEFAULT_RESOLUTION,
        ): Builder{
            return Builder().apply {
                outputConfigs.add(
                    Camera2OutputConfig().apply{
                        surface?.let {
                            surfaces.add(it)
                        }

                        display?.previewSurface?.let {
                            surfaces.add(it)
                        }

                        // A preview-only output, not marked for capture.
                        captureOutput = false
                        // Uses the target resolution derived from the display's preview resolution
                        // when that lookup returns one, otherwise size (1920x1080 by default).
                        this.size = ImageResolution.getTargetResolutionByCaptureSize(display?.previewResolution) ?: size
                    }
                )
            }
        }
    }

    class Builder : SessionConfigBuilder {
        override var tag: String? = null
        override var config: Config = Camera2Config()
        override var template: Int = CameraDevice.TEMPLATE_PREVIEW
        override val sessionStateCallbacks: MutableSet<CameraCaptureSession.StateCallback> = mutableSetOf()
        override val cameraCaptureCallbacks: MutableSet<CameraCaptureCallback> = mutableSetOf()
        /**
         * A var backing field, so set() can swap in a whole new set.
         */
        private var _outputConfigs: MutableSet<Camera2OutputConfig> = mutableSetOf()
        override val outputConfigs: MutableSet<Camera2OutputConfig>
            get() = _outputConfigs

        fun build(): Camera2SessionConfig {
            // The new instance shares this builder's Config object, while the callback and output
            // sets are copied into its own sets.
            return Camera2SessionConfig(config).also {
                it.tag = tag
                it.template = template
                it.sessionStateCallbacks.addAll(sessionStateCallbacks)
                it.cameraCaptureCallbacks.addAll(cameraCaptureCallbacks)
                it.outputConfigs.addAll(outputConfigs)
            }
        }

        fun set(config: SessionConfig) {
            this.config = config.config
            // Config, outputs, tag and template are replaced, but callbacks are added to any
            // already held rather than replacing them.
            this._outputConfigs = config.outputConfigs.filterIsInstance<Camera2OutputConfig>().toMutableSet()
            this.tag = config.tag
            this.template = config.template
            sessionStateCallbacks.addAll(config.sessionStateCallbacks)
            cameraCaptureCallbacks.addAll(config.cameraCaptureCallbacks)
        }

        /**
         * Goes through build(), so this builder gets copied sets rather than the other builder's.
         */
        fun set(builder: Builder) {
            set(builder.build())
        }
    }
}
