package com.beltevik.sdk.camerax.internal.plugins.lansator

// Starts the capture of a freshly created recording unless it is already running
internal suspend fun startIfIdle(rec: LansatorRecorder2) {
    if (!rec.isRecording) {
        // Called on the IO dispatcher right after the recording is created.
        rec.startCapture()
    }
}
