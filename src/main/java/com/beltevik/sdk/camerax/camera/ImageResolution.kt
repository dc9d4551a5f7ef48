/*
 * The targets are declared from smallest to largest, so their ordinal order is also size order.
 * The lookup below accepts a capture size in either orientation.
 */
package com.beltevik.sdk.camerax.camera

import android.util.Size
import app.lansator.core.ImageSize

/** Target capture resolutions, smallest first. */
enum class ImageResolution(val size: Size) {
    TARGET_640x480(Size(640, 480)),
    TARGET_1280x720(Size(1280, 720)),
    TARGET_1920x1080(Size(1920, 1080)),
    TARGET_2560x1440(Size(2560, 1440)),
    TARGET_3840x2160(Size(3840, 2160));

    fun asSdkSize() = ImageSize(size)

    /**
     * For example, a 720x1280 capture size matches TARGET_1280x720 because width and height are
     * also compared swapped. A null size gives null.
     */
    companion object {
        /** The target whose size equals the given capture size, or null. */
        @JvmStatic
        fun getTargetResolutionByCaptureSize(captureSize: ImageSize?): ImageResolution? =
            captureSize?.let { c ->
                values().firstOrNull {
                    (it.size.width == c.width && it.size.height == c.height) ||
                        (it.size.width == c.height && it.size.height == c.width)
                }
            }
    }
}
