/*
 * Connects a camera to a BeltevikCameraX once a DirectDisplay can supply its preview surface. The
 * display-based setup either continues at once or registers a ready listener. Both paths meet in
 * completeSetupWithSurface, which builds the session config, lets the caller and then the use case
 * adjust it, chooses the camera, and passes the sensor orientation to the display. It then sets up
 * the fabric before the source.
 */
package com.beltevik.sdk.camerax.camera2

import android.view.Surface
import com.beltevik.sdk.camerax.CameraSource
import com.beltevik.sdk.camerax.Fabric
import com.beltevik.sdk.camerax.BeltevikCameraX
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.display.DirectDisplay
import com.beltevik.sdk.camerax.display.Display
import com.beltevik.sdk.camerax.usecase.UseCase

fun <U : UseCase<out CameraSource, out Fabric>> BeltevikCameraX<out U>.setup(
    display: DirectDisplay,
    init: (Surface) -> CameraInfo = { Camera2Factory.getBackCamera() },
    configureSession: ((Camera2SessionConfig.Builder) -> Unit)? = null
) {
    display.previewSurface ?.run {
        completeSetupWithSurface(this@setup, display, this, init, configureSession)
    } ?: kotlin.run {
        // wait until the display provides its preview surface
        display.readyListener = object : Display.ReadyListener {
            override fun onDisplayReady(surface: Surface?) {
                // Expects a non-null surface here; a null one throws NullPointerException before
                // any setup happens.
                completeSetupWithSurface(this@setup, display, surface!!, init, configureSession)
            }
        }
    }
}

fun <U : UseCase<out CameraSource, out Fabric>> BeltevikCameraX<out U>.setup(
    cameraInfo: CameraInfo,
    configBuilder: Camera2SessionConfig.Builder
) {
    // The fabric gets the builder's output configs before the source gets the built session
    // config, so both reflect every earlier adjustment.
    fabric.setup(cameraInfo, configBuilder.outputConfigs as MutableSet<OutputConfig>)
    (source as CameraSource).setup(cameraInfo, configBuilder.build())
}

fun <U : UseCase<out CameraSource, out Fabric>> completeSetupWithSurface(
    cameraX: BeltevikCameraX<out U>,
    display: DirectDisplay,
    surface: Surface,
    init: (Surface) -> CameraInfo = { Camera2Factory.getBackCamera() },
    configureSession: ((Camera2SessionConfig.Builder) -> Unit)? = null
) {
    val config = Camera2SessionConfig.from(display = display)
    // Caller changes are applied before the use case's configureSessionConfig runs, so the use
    // case sees them and can add to them.
    configureSession?.invoke(config)
    val cameraInfo = init(surface)

    cameraX.useCase?.run {
        configureSessionConfig(cameraInfo, config)
    }
    // The display receives the sensor orientation before the session is set up.
    display.onCameraOrientationAvailable(cameraInfo.cameraSensorOrientation)
    cameraX.setup(cameraInfo, config)
}
