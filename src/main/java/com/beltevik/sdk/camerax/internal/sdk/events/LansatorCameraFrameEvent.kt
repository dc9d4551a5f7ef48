/*
 * Wraps a camera frame with a mutable metadata map that starts empty, timing the event lazily by
 * the frame's own timestamp.
 */
package com.beltevik.sdk.camerax.internal.sdk.events

import com.beltevik.sdk.camerax.events.BaseEvent
import com.beltevik.sdk.common.ext.LansatorCameraFrame

data class LansatorCameraFrameEvent(
    val lansatorCameraFrame: LansatorCameraFrame,
    val metaData: HashMap<String, Any?> = HashMap()
) : BaseEvent() {
    override val timestamp: Long by lazy { lansatorCameraFrame.timestamp }
}
