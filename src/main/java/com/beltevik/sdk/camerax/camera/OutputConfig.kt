package com.beltevik.sdk.camerax.camera

import android.view.Surface

/** One output stream of a capture session. */
interface OutputConfig {
    var physicalDeviceId: String?
    var key: String?
    var sharedSurface: Boolean
    val surfaces: MutableSet<Surface>
    var size: ImageResolution
    var captureOutput: Boolean
    var captureOutputFormat: Int
    var active: Boolean
}
