/*
 * Control that captures images at a settable resolution.
 */
package com.beltevik.sdk.camerax.controls

import com.beltevik.sdk.camerax.camera.ImageResolution

interface CaptureControl : Control {

    var captureResolution: ImageResolution
}
