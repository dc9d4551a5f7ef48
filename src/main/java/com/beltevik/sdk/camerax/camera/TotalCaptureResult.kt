package com.beltevik.sdk.camerax.camera

import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.RggbChannelVector

/** The values of one completed capture. */
interface TotalCaptureResult {
    fun getAeState(): CameraCaptureMetaData.AeState
    fun getAfMode(): CameraCaptureMetaData.AfMode
    fun getAfState(): CameraCaptureMetaData.AfState
    fun getAwbState(): CameraCaptureMetaData.AwbState
    fun getColorCorrectionGains(): RggbChannelVector?
    fun getCorrectionTransform(): ColorSpaceTransform?
    fun getFlashState(): CameraCaptureMetaData.FlashState
    fun getSensorExposureTime(): Long
    fun getSensorSensitivity(): Int
    fun getSensorTimestamp(): Long
    fun getTag(): Any?
}
