/*
 * Hooks a Display's readiness callback up to the camera source and casts an instance's source or
 * fabric to a caller-chosen type. When the surface is ready, configure turns it into camera info
 * and a session config for setup.
 */
@file:JvmName("BeltevikCameraXKt")

package com.beltevik.sdk.camerax

import android.view.Surface
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.SessionConfig
import com.beltevik.sdk.camerax.display.Display
import com.beltevik.sdk.camerax.usecase.UseCase

fun <U : UseCase<out CameraSource, out Fabric>> BeltevikCameraX<out U>.display(
  display: Display,
  configure: (Surface) -> Pair<CameraInfo, SessionConfig>
) {
  display.readyListener = object : Display.ReadyListener {
    override fun onDisplayReady(surface: Surface?) {
      // A null surface throws here, before configure is called.
      val (cameraInfo, sessionConfig) = configure(surface!!)
      // We assume only camera source can use the "display" method
      val cameraSource = source as CameraSource
      // Any setup failure is rethrown as a RuntimeException with a fixed message and no cause
      // attached.
      try {
        cameraSource.setup(cameraInfo, sessionConfig)
      } catch (e: Exception) {
        throw RuntimeException("Only allowed for a usecase with a CameraSource")
      }
    }
  }
}

/**
 * F is reified, so a fabric of another type throws ClassCastException here.
 */
inline fun <S : Source, reified F : Fabric> BeltevikCameraX<out UseCase<out S, out F>>.getFabric(): F {
  return fabric as F
}

inline fun <reified S : Source, F : Fabric> BeltevikCameraX<out UseCase<out S, out F>>.getSource(): S {
  return source as S
}
