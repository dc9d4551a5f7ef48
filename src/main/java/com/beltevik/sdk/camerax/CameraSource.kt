/*
 * Camera-backed Source holding camera info; setup takes both values, while update lets either one
 * default to null.
 */
package com.beltevik.sdk.camerax

import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.SessionConfig

interface CameraSource : Source {
    var cameraInfo: CameraInfo?

    fun setup(cameraInfo: CameraInfo?, sessionConfig: SessionConfig)
    fun update(cameraInfo: CameraInfo? = null, sessionConfig: SessionConfig? = null)
}
