/*
 * Builds the recording-logic settings from the recorder's state and creates a
 * LansatorRecordingLogic on the recorder. It then starts the encoder and launches a FrameDrainLoop
 * on the main dispatcher. The stop routine later reads the recordingLogic and frameDrainJob stored
 * here. If the recording logic cannot be created, capture is stopped and no drain loop starts.
 */
package com.beltevik.sdk.camerax.internal.plugins.lansator

import android.hardware.camera2.CameraCharacteristics
import app.viewer.core.ui.render.support.CoroutineLauncher
import app.lansator.core.ar.ArFrameProcessor
import app.render.encode.FrameEncoder
import beltevik.vislib.LansatorRecordingLogic
import app.shared.base.logging.Logger

internal class StartRecordingCoroutine(
    private val recorder: LansatorRecorder2,
    private val frameProcessor: FrameEncoder
) {
    suspend fun run() {
        val settings = LansatorRecordingLogic.Settings().apply {
            recording_mode = recorder.recordingMode.recordingMode
            // Validator names are passed only when CBD is enabled; otherwise the Settings default
            // stays.
            if (recorder.isCbdEnabled) {
                validator_names = recorder.validationMessages
            }
            lansator_dir = recorder.dataManager.workingDir.absolutePath
            front_camera = recorder.lensFacing == CameraCharacteristics.LENS_FACING_FRONT
            enable_reverse_track = recorder.isRtoEnabled
        }
        val debuggingSettings = LansatorRecordingLogic.DebuggingSettings()
        val sensorSettings = LansatorRecordingLogic.SensorSynchronizationSettings().apply {
            use_gravity = recorder.settings.hasGravity
            use_magnetic_field = recorder.settings.hasMagnetometer
            use_user_acceleration = recorder.settings.hasAccelerometer
        }
        try {
            recorder.recordingLogic = LansatorRecordingLogic(settings, sensorSettings, debuggingSettings)
        } catch (e: Exception) {
            Logger.error(TAG, "Could not initialize the FRL")
            recorder.stopCapture("Capture terminated unexpectedly.")
            return
        }
        recorder.frameListeners?.forEach { value ->
            val processor = value as ArFrameProcessor
            val engine = processor.engine
            // Sets a large resize interval for the duration of recording; the stop routine sets it
            // to 5.0 afterwards.
            engine?.setIntervalBetweenSceneResizes(1000000.0)
        }
        try {
            frameProcessor.awaitReady()
            frameProcessor.startRecording()
        } catch (e: IllegalStateException) {
            // The catch does not return, so the drain loop below is still launched after this
            // stopCapture call.
            recorder.stopCapture("Capture terminated unexpectedly.")
        }
        recorder.frameDrainJob = CoroutineLauncher.launch(
            recorder.lifecycleController,
            recorder.dispatcherProvider.main()
        ) {
            FrameDrainLoop(recorder).run()
        }
    }

    companion object {
        private const val TAG = "ImageProcessor"
    }
}
