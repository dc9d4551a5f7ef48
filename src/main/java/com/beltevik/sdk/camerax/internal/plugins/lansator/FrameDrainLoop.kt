/*
 * Drains the recorder's frame channel until it is closed, analyzing frames only while recording
 * and releasing the camera frame in both branches.
 */
package com.beltevik.sdk.camerax.internal.plugins.lansator

internal class FrameDrainLoop(
    private val recorder: LansatorRecorder2
) {
    suspend fun run() {
        for (frameData in recorder.frameChannel) {
            if (recorder.isRecording) {
                // The stop routine polls this flag and waits until it turns false.
                recorder.isProcessing = true
                recorder.analyzeFrame(frameData)
                frameData.cameraFrame?.release()
                recorder.isProcessing = false
            } else {
                frameData.cameraFrame?.release()
            }
        }
    }
}
