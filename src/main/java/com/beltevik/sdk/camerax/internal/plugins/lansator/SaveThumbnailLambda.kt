/*
 * Writes a thumbnail JPEG in the background from a frame that was retained for it. If writing
 * fails, isStopping is cleared so a later frame can start another attempt. The frame is released
 * in either case.
 */
package com.beltevik.sdk.camerax.internal.plugins.lansator

import com.beltevik.sdk.camerax.utils.SnapShot
import com.beltevik.sdk.common.ext.LansatorCameraFrame
import kotlinx.coroutines.CoroutineScope
import app.util.AppUtils

internal class SaveThumbnailLambda(
    private val continuation: ProcessFrameContinuation,
    parentScope: CoroutineScope,
    private val frame: LansatorCameraFrame
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!SnapShot(frame).toJpegFile(continuation.recorder.dataManager.thumbnailPath)) {
            AppUtils.logDebug("ImageProcessor", "Thumbnail could not be stored, retry.")
            continuation.recorder.isStopping = false
        }
        frame.release()
    }
}
