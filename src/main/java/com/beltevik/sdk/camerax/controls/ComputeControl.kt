package com.beltevik.sdk.camerax.controls

import java.nio.ByteBuffer

/**
 * The listener suspends, so a consumer may suspend while handling one buffer.
 */
interface ComputeControl : Control {
    /**
     * Whether the buffers handed to [computeListener] are intercepted.
     */
    var interceptingEnabled : Boolean

    /**
     * Receives a buffer together with its width, height and the camera sensor orientation.
     */
    var computeListener : (suspend (buffer : ByteBuffer,
                                  width: Int,
                                  height: Int,
                                  cameraSensorOrientation: Int) -> Unit)?
}
