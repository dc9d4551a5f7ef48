/*
 * Holds one camera output's settings and surfaces and turns them into Camera2 OutputConfiguration
 * objects. By default it is a capture output in YUV_420_888 format at DEFAULT_RESOLUTION, with
 * each surface kept as a separate configuration.
 */
package com.beltevik.sdk.camerax.camera2

import android.graphics.ImageFormat
import android.hardware.camera2.params.OutputConfiguration
import android.view.Surface
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.OutputConfig

class Camera2OutputConfig(override var physicalDeviceId: String? = null) : OutputConfig {
    override var key: String? = null
    override var sharedSurface: Boolean = false
    /**
     * Keeps insertion order, so first() returns the earliest added surface; adding a surface twice
     * has no effect.
     */
    override val surfaces = mutableSetOf<Surface>()
    override var size: ImageResolution = Camera2SessionConfig.DEFAULT_RESOLUTION
    override var captureOutput: Boolean = true
    override var captureOutputFormat: Int = ImageFormat.YUV_420_888

    override var active: Boolean = true // Not used in this class

    /**
     * Converting the config to OutputConfiguration.
     */
    fun asOutputConfiguration(): Set<OutputConfiguration> {
        // In shared mode one configuration is built on the first surface and the rest are added to
        // it, so three surfaces give a single configuration. An empty set makes first() throw
        // NoSuchElementException.
        return if (sharedSurface) {
            setOf(
                OutputConfiguration(surfaces.first()).apply {
                    setPhysicalCameraId(physicalDeviceId)
                    surfaces.forEachIndexed { idx, surf ->
                        if (idx != 0) addSurface(surf)
                    }
                }
            )
        } else {
            // Otherwise each surface gets its own configuration with the same physical camera id,
            // so an empty set gives an empty result.
            surfaces.map { surf -> OutputConfiguration(surf).apply { setPhysicalCameraId(physicalDeviceId) } }
                .toSet()
        }
    }
}
