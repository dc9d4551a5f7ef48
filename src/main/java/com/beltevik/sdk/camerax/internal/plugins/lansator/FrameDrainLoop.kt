package com.beltevik.sdk.camerax.internal.plugins.lansator

internal class FrameDrainLoop(
    private val app: LansatorRecorder2
) {
    suspend fun run() {
        // Frames are released on both paths; the loop ends only once the channel is closed.
        for (frameData in app.frameChannel) {
            if (app.isRecording) {
                app.isProcessing = true
                app.analyzeFrame(frameData)
                frameData.cameraFrame?.release()
                app.isProcessing = false
            } else {
                frameData.cameraFrame?.release()
            }
        }
    }
}
