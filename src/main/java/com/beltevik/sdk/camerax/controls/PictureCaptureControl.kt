/*
 * Capture control that takes a picture into a target file.
 */
package com.beltevik.sdk.camerax.controls

import java.io.File

interface PictureCaptureControl : CaptureControl {

    fun takePicture(target: File, success: ((File) -> Unit), failure: (() -> Unit)? = null)
}
