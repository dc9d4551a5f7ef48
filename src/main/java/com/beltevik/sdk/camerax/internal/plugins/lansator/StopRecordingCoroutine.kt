/*
 * Stops a recording in a fixed order: it closes the frame channel, awaits the drain job and any
 * in-flight frame, awaits the stop signal, and then stops the recording logic. On success it
 * writes scene models from each AR listener, stops the encoder, builds the Lansator from the
 * collected frame data and validates it unless the reason already marks a validation failure. It
 * then logs metrics and finalizes the capture. Each failure path calls saveAndFinalizeCapture with
 * validated set to false and returns early.
 */
package com.beltevik.sdk.camerax.internal.plugins.lansator

import android.util.Range
import com.beltevik.sdk.camerax.internal.utils.CaptureUtils
import app.viewer.core.ui.render.support.CoroutineLauncher
import app.lansator.core.ar.ArFrameProcessor
import com.beltevik.sdk.camerax.analytics.ResultDefaults
import beltevik.vislib.LansatorRecordingLogic
import beltevik.vislib.LansatorValidator
import kotlin.jvm.internal.Ref
import app.shared.base.logging.Logger

internal class StopRecordingCoroutine(
    private val recorder: LansatorRecorder2,
    private val reason: String,
    private val marker: Ref.ObjectRef<String>
) {
    suspend fun run() {
        // Closing the channel lets FrameDrainLoop's for loop finish once buffered frames are
        // consumed, so the await below can complete.
        recorder.frameChannel.close()
        recorder.frameDrainJob?.await()
        // Polls every 50 ms while isProcessing is still set, so stopRecording below does not run
        // alongside analyzeFrame.
        while (recorder.isProcessing) {
            Logger.debug(TAG, "Still ongoing frame process, wait for it to finish")
            CoroutineLauncher.delay(50L)
        }
        recorder.stopSignal?.await()
        val recordingLogic = recorder.recordingLogic
        var result: LansatorRecordingLogic.StopRecordingResult? = null
        if (recordingLogic == null) {
            Logger.error(TAG, "Could not correctly stop recording. FRL = null")
            recorder.saveAndFinalizeCapture(reason, false)
            return
        } else {
            result = recordingLogic.stopRecording()
            // Cleared right after stopRecording, so the recorder no longer holds the stopped
            // logic.
            recorder.recordingLogic = null
            // A null result or any non-SUCCESS status finalizes the capture as not validated and ends
            // here.
            if (result == null || result.status != LansatorRecordingLogic.StopRecordingResult.Status.SUCCESS) {
                Logger.error(
                    TAG,
                    "Could not correctly stop recording." + (result?.status?.name ?: "no-result")
                )
                recorder.saveAndFinalizeCapture(reason, false)
                return
            }
        }
        recorder.frameListeners?.let { listeners ->
            // Timestamps are in nanoseconds, the AR engine expects seconds
            val startTime = recorder.timestampOffset.toDouble() / 1000000000.0
            val endTime = recorder.lastTimestamp.toDouble() / 1000000000.0
            for (listener in listeners) {
                try {
                    val sceneModelWriter = recorder.dataManager
                    val arProcessor = listener as ArFrameProcessor
                    // Listeners without an engine are skipped, and an exception from one listener
                    // is logged before the loop moves to the next.
                    val engine = arProcessor.engine ?: continue
                    val scene = engine.cloneSceneModelBetweenTimestamps(startTime, endTime)
                    // Restores the resize interval that StartRecordingCoroutine raised for the
                    // recording.
                    arProcessor.engine.setIntervalBetweenSceneResizes(5.0)
                    sceneModelWriter?.writeRawSceneModel(scene)
                } catch (e: Exception) {
                    Logger.errorWithCause(TAG, "InternalCameraProcessorListener crashed", e)
                }
            }
        }
        // A null image processor means it was already released, so the capture is finalized as not
        // validated.
        val encoder = recorder.recordingThread
        if (encoder == null) {
            Logger.error(TAG, "Could not correctly stop recording, already released")
            recorder.saveAndFinalizeCapture("Capture terminated unexpectedly.", false)
            return
        }
        // The encoder is stopped before it is passed to fillFrameInfos along with frameInfos.
        encoder.stopRecording()
        CaptureUtils.fillFrameInfos(recorder.frameInfos, encoder)
        val lansator = recorder.dataManager.createLansatorBuilder(
            result,
            recorder.recordingMode,
            recorder.captureSize,
            recorder.settings.targetResolution.asSdkSize(),
            recorder.settings.cameraFrameRate ?: Range(30, 30),
            recorder.settings.cameraSensorOrientation,
            recorder.lensFacing == 1,
            recorder.maxFrames,
            recorder.currentAngle,
            recorder.previousAngle,
            recorder.frameInfos,
            recorder.timestampOffset,
            recorder.validationMessages
        ).build()
        var finalReason = reason
        var isValidated = false
        // When the reason is already the validation-failure string, unprocessed validation is
        // skipped and isValidated stays false.
        if (reason != "Enabled validation failed during capture") {
            val validator = LansatorValidator.validateUnprocessedLansator(
                lansator,
                recorder.dataManager.workingDir.absolutePath
            )
            // If reportValidationFailures returns true, failures were found, so the capture is not
            // validated and the reason is replaced.
            isValidated = !recorder.reportValidationFailures(validator)
            if (!isValidated) {
                finalReason = "Enabled validation failed during capture"
            }
        }
        val uid = recorder.dataManager.uid
        try {
            ResultDefaults.converter.logRecording(
                uid,
                marker.element,
                reason,
                recorder.invalidFrameCount,
                lansator.numberOfCameraFrames,
                lansator.cameraSize.width.toInt(),
                lansator.cameraSize.height.toInt(),
                CaptureUtils.averageFrameRate(lansator.frameTimestamps)
            )
        } catch (e: Exception) {
            Logger.error(TAG, "Could not prepare the capture quality")
            // This fallback call omits the average frame rate and runs if the first logging call
            // throws anywhere, including inside averageFrameRate.
            ResultDefaults.converter.logRecording(
                uid,
                marker.element,
                reason,
                recorder.invalidFrameCount,
                lansator.numberOfCameraFrames,
                lansator.cameraSize.width.toInt(),
                lansator.cameraSize.height.toInt()
            )
        }
        recorder.saveAndFinalizeCapture(finalReason, isValidated)
    }

    companion object {
        private const val TAG = "ImageProcessor"
    }
}
