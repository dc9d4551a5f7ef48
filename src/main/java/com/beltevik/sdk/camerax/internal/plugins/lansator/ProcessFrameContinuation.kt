/*
 * Handles one camera frame during recording. It skips frames until recording and the encoder are
 * ready, and sets the timestamp offset and time base from the first frame. It then runs the
 * recorder's frame processing, hands accepted frames to the encoder, and collects frame
 * information for finalization. Under the secondary mutex it starts at most one thumbnail job at a
 * time; that job sets isStopping and retains the frame for SaveThumbnailLambda to release.
 */
package com.beltevik.sdk.camerax.internal.plugins.lansator

import com.beltevik.sdk.camerax.internal.utils.TimeBase
import app.executor.Clock
import app.viewer.core.ui.render.support.CoroutineLauncher
import app.lansator.core.FrameData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import beltevik.vislib.LansatorFrameInformation
import kotlinx.coroutines.sync.withLock
import app.util.AppUtils

internal class ProcessFrameContinuation(
    val recorder: LansatorRecorder2,
    private val frameHolder: FrameData
) {

    suspend fun process(scope: CoroutineScope): Boolean {
        val frame = frameHolder.cameraFrame
        // Only these two early exits return true, and both happen before the frame is retained;
        // every later return gives false.
        if (!recorder.isRecording) return true
        val mpegEncoder = recorder.recordingThread
        if (mpegEncoder == null || !mpegEncoder.recording) {
            AppUtils.logDebug("ImageProcessor", "mpegEncoder not yet ready")
            return true
        }
        // This retain is balanced by the release in finally, which runs on every return below,
        // including the one where the encoder takes the frame.
        frame.retain()
        val frameTimestamp = frame.getTimestamp()
        // Zero means unset, so the first frame's timestamp becomes the offset.
        if (recorder.timestampOffset == 0L) {
            recorder.timestampOffset = frameTimestamp
        }
        if (recorder.timeBase == TimeBase.TIME_BASE_UNKNOWN) {
            recorder.timeBase = TimeBase.fromTimestamp(frameTimestamp)
        }
        recorder.frameListener?.onFrame(frame)
        val time = Clock.nowNanos()
        val result = recorder.processFrame(frameTimestamp, frameHolder, frame)
        try {
            if (result) {
                // When the encoder reports true, the frame gets no frame information and no
                // thumbnail job.
                if (mpegEncoder.onFrameAvailable(frame)) {
                    return false
                }

                recorder.lastTimestamp = frameTimestamp
                // Converts nanoseconds to seconds, for example 2_500_000_000 becomes 2.5.
                val timestampInSeconds = frameTimestamp.toDouble() / 1_000_000_000

                val frameInformation = LansatorFrameInformation().apply {
                    timestamp_in_seconds = timestampInSeconds
                    brightness_value = 0.0
                    iso_value = frame.getIso().toDouble()
                    exposure_value = frame.getExposure().toDouble()
                }

                // -1.0 acts as the unset marker, so each value is taken only once, from the first
                // accepted frame.
                if (recorder.previousAngle == -1.0) {
                    recorder.previousAngle = frame.getRollingShutterSkew()
                }
                if (recorder.currentAngle == -1.0) {
                    recorder.currentAngle = frame.getHorizontalFieldOfView()
                }
                recorder.frameInfos.add(frameInformation)
                if (recorder.isStopping) return false
                // The launch condition holds when isStopping is still false and stopSignal is
                // either null or completed. A job that is still running (isCompleted false) blocks
                // a new one.
                recorder.secondaryMutex.withLock {
                    // Only start a thumbnail job when there is none yet or the previous one has ended
                    if (!recorder.isStopping && recorder.stopSignal?.isCompleted != false) {
                        recorder.isStopping = true
                        // This second retain belongs to the thumbnail job and is released in
                        // SaveThumbnailLambda.
                        frame.retain()
                        recorder.stopSignal =
                            CoroutineLauncher.launch(
                                scope,
                                Dispatchers.IO,
                                block = SaveThumbnailLambda(this, scope, frame)
                            )
                    }
                }
                return false
            }
            return false
        } catch (e: RuntimeException) {
            // A RuntimeException on this path stops the whole capture instead of only dropping the
            // frame.
            recorder.stopCapture("Capture terminated unexpectedly.")
            return false
        } finally {
            frame.release()
        }
    }
}
