package com.beltevik.sdk.camerax.internal.plugins.lansator

import com.beltevik.sdk.ar.impl.ARAndroidFrameModel
import com.beltevik.sdk.common.ext.LansatorCameraFrame

internal fun LansatorCapturePlugin.submitFrame(lansatorCameraFrame: LansatorCameraFrame) {
    val arFrame = ARAndroidFrameModel(lansatorCameraFrame.nativeImage, null)
    // The wrapper is deleted here only when handleFrame returns true.
    if (imageProvider.handleFrame(arFrame, -1)) {
        arFrame.delete()
    }
    // Balances the retain() done before the frame was handed over
    lansatorCameraFrame.release()
}
