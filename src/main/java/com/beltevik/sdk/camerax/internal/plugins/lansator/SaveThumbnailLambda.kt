package com.beltevik.sdk.camerax.internal.plugins.lansator

import com.beltevik.sdk.camerax.utils.SnapShot
import com.beltevik.sdk.common.ext.LansatorCameraFrame
import d.a.c0
import app.util.AppUtils

internal class SaveThumbnailLambda(
    private val it: ProcessFrameContinuation,
    parentScope: c0,
    private val frame: LansatorCameraFrame
) : suspend c0.() -> Unit {
    /**
     * A failed write clears isStopping so a later frame can start another attempt. The frame
     * retained for this job is released either way.
     */
    override suspend fun invoke(scope: c0) {
        if (!SnapShot(frame).toJpegFile(it.recorder.dataManager.thumbnailPath)) {
            AppUtils.logDebug("ImageProcessor", "Thumbnail could not be stored, retry.")
            it.recorder.isStopping = false
        }
        frame.release()
    }
}
