package com.beltevik.sdk.camerax.camera

import android.graphics.Rect
import android.util.Range
import android.util.Rational
import android.util.Size

/** Static properties of one camera device. */
interface CameraInfo {
    val cameraId: String
    val targetResolutions: Map<ImageResolution, Size>
    val minFrameDurations: Map<ImageResolution, Long>
    val lensFacing: LensFacing
    val cameraSensorOrientation: Int
    val supportedHardwareLevel: Int
    val supportsAutoFocus: Boolean
    val flashSupported: Boolean
    val maxDigitalZoom: Float
    val focalLengths: FloatArray
    val aeCompensationStep: Rational
    val aeCompensationRange: Range<Int>
    val sensorSensitivityRange: Range<Int>
    val sensorExposureTimeRange: Range<Long>
    val maxAvailableFPS: Range<Int>
    val depthOnlyCamera: Boolean
    val isLogicalCamera: Boolean
    val supportsManualControl: Boolean
    val supportsAWB: Boolean
    val sensorInfoActiveArraySize: Rect?
    fun getNormalizedCameraSensorOrientation(): Int
    fun getPhysicalCameraIds(): Set<String>
}

/**
 * The camera size for [resolution], or else for the nearest smaller target the camera maps,
 * with the target it was found for; null when the camera maps none of them.
 */
fun findClosest(cameraInfo: CameraInfo, resolution: ImageResolution): Pair<Size, ImageResolution>? {
    for (r in ImageResolution.values().filter { it <= resolution }.reversed()) {
        cameraInfo.targetResolutions[r]?.let { return Pair(it, r) }
    }
    return null
}
