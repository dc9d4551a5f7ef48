package com.beltevik.sdk.camerax.display

import android.view.Surface
import app.lansator.core.ImageSize

/**
 * A display that owns the preview Surface and reports it through the ready listener.
 */
interface DirectDisplay : Display {
    var previewResolution: ImageSize

    /** This surface should be created on ready */
    val previewSurface: Surface?

    /* Called once the camera orientation (rotation) on the given device/sensor is known */
    fun onCameraOrientationAvailable(cameraOrientation: Int)
}
