/*
 * Holds one frame for the recording logic; invoking it passes the frame's native image and frame
 * model to process(), always with the flag true.
 */
package com.beltevik.sdk.camerax.internal.plugins.lansator

import app.lansator.core.FrameData
import beltevik.vislib.LansatorRecordingLogic

internal class NativeProcessLambda(
    private val logic: LansatorRecordingLogic,
    private val frameData: FrameData
) {
    suspend operator fun invoke() =
        logic.process(
            frameData.cameraFrame.getNativeImage(),
            frameData.frameModel,
            true
        )
}
