/*
 * Finalizes a capture once recording ends: it flushes the recording thread, releases the last
 * frame, decides whether the run succeeded, and turns the outcome into a CaptureEvent. Success
 * needs a valid status and enough frame information, then a matching MP4 frame count and a
 * thumbnail. Every failure is logged with a fault code and clears the data manager. launchSend is
 * called before recorder.reset(), so the reset is the last step.
 */
package com.beltevik.sdk.camerax.internal.plugins.lansator

import android.util.Log
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.analytics.ResultDefaults
import com.beltevik.sdk.camerax.launchSend
import com.beltevik.sdk.camerax.model.CaptureEvent
import com.beltevik.sdk.common.LansatorSDK
import app.executor.Clock
import kotlinx.coroutines.CoroutineScope

internal class FinalizeCaptureLambda(
    private val recorder: LansatorRecorder2,
    private val isValid: Boolean,
    private val errorMessage: String?
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        Clock.nowNanos()
        recorder.recordingThread?.flush()
        recorder.lastFrame?.release()
        var valid = isValid

        // Only this exact message lets the outcome be recomputed: the recorder's listening flag
        // then replaces the validity that was passed in.
        val shouldRecoverFromValidationError =
            errorMessage == "Enabled validation failed during capture"
        if (shouldRecoverFromValidationError) {
            valid = recorder.listening
        }
        // Passes when more than five frame infos were collected, so six frames pass and five fail,
        // or whenever the debug.camera.testing preference is true, which skips the count.
        val atLeastOneFrame =
            recorder.frameInfos.size > 5 || LansatorSDK.getPreferences().getBoolean("debug.camera.testing", false)

        val result = when (valid && atLeastOneFrame) {
            true -> {
                val lansatorContainer = recorder.dataManager
                val framesMatch = lansatorContainer.hasMatchingFrameCount()
                // The frame count is checked first, so a mismatch reports the MP4 error even if
                // the thumbnail is also missing; the thumbnail is only checked when the counts
                // match.
                val failureMessage = framesMatch.let {
                    if (it)
                        if (!lansatorContainer.hasThumbnail()) "CAPTURE_FAILED. Thumbnail missing." else null
                    else "CAPTURE_FAILED. MP4 frame mismatch."
                }
                failureMessage?.let {
                    // CX101 marks the missing thumbnail case and CX102 the frame mismatch.
                    val faultCode = if (framesMatch) "CX101" else "CX102"
                    Log.e("ImageProcessor", "Failure finalizing the lansator: $it")
                    ResultDefaults.converter.logRecording(
                        lansatorContainer.getUid(),
                        faultCode,
                        it
                    )
                    lansatorContainer.clear()
                    CaptureEvent.createFailedEvent(it)
                }
                    ?: CaptureEvent.createCompletedEvent(lansatorContainer.getContainerFile().absolutePath)
                        .apply {
                            // The event carries the container file's absolute path, while the
                            // description shows only its file name.
                            description = "Capture Completed, lansator file : ${lansatorContainer.getContainerFile().name}"
                            lansatorContainer
                                .attachDebugInfo(
                                    "onlineReverseTrackOpticalFlowCalc",
                                    recorder.isRtoEnabled
                                )
                                .attachDebugInfo(
                                    "supportsOnlineCarKeypointDet",
                                    recorder.isCkdEnabled
                                )
                                .attachDebugInfo(
                                    "supportsOnlineCarBBoxDet",
                                    recorder.isCbdEnabled
                                )
                                .attachDebugInfo("recordedWith", "cameraX")
                            lansatorContainer.finish()
                        }
            }
            else -> {
                // The first matching branch wins: too few frames is reported ahead of a validation
                // failure, and any other invalid status gets the generic message.
                val failureReason = when {
                    !atLeastOneFrame -> {
                        """CAPTURE_FAILED. Not enough frames recorded."""
                    }
                    shouldRecoverFromValidationError -> {
                        "CAPTURE_FAILED. Validation failed."
                    }
                    else -> {
                        "CAPTURE_FAILED. Failure status."
                    }
                }
                Log.e("ImageProcessor", "Failure finalizing the lansator: $failureReason")
                // Every failure of the initial checks shares the fault code CX_100, unlike CX101
                // and CX102 above.
                ResultDefaults.converter.logRecording(
                    recorder.dataManager.getUid(),
                    "CX_100",
                    failureReason
                )
                recorder.dataManager.clear()
                CaptureEvent.createFailedEvent(failureReason)
            }
        }
        // By this point the data manager has already been cleared on every failure path, and
        // finish() has been called on success.
        launchSend(recorder.eventDispatcher, CameraRecordingEvent.CaptureEvent(result))
        recorder.reset()
        return
    }
}
