package com.beltevik.sdk.camerax.camera

import android.util.Size

/** Decides whether a size offered by the camera can serve a target resolution. */
enum class CaptureResolutionPolicy {
    /** Only the exact size. */
    STRICT,
    /** The same aspect ratio, at least as large as the target. */
    ADVANCED;

    fun isAcceptable(resolution: ImageResolution, size: Size): Boolean {
        val target = resolution.size
        return when (this) {
            STRICT -> size == target
            ADVANCED -> size.width.toLong() * target.height == size.height.toLong() * target.width &&
                size.width >= target.width && size.height >= target.height
        }
    }
}
