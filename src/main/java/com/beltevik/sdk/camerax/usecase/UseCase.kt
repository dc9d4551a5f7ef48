/*
 * Ties a source type to a fabric type and lets each use case adjust the camera session config; F
 * is covariant, while S is not.
 */
package com.beltevik.sdk.camerax.usecase

import com.beltevik.sdk.camerax.Fabric
import com.beltevik.sdk.camerax.Source
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.SessionConfigBuilder

interface UseCase<S : Source, out F : Fabric> {

    val sourceClass : Class<out S>
    val fabricClass : Class<out F>

    fun configureSessionConfig(cameraInfo: CameraInfo, sessionConfigBuilder: SessionConfigBuilder) = Unit

}
