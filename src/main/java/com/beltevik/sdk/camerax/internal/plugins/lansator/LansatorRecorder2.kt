/*
 * Runs one capture session, from claiming the recording state to finalizing the saved output.
 * startCapture creates and starts a FrameEncoder that writes to dataManager.videoPath, resets
 * timing fields, runs StartRecordingCoroutine and then announces an in-progress capture. Frames
 * enter through offerFrame into a bounded channel, and analyzeFrame and processFrame feed each
 * frame to recordingLogic, which yields validation results, motion hints, drop decisions and a
 * status that can end the capture. Sensor events go through processSensorEvents to report rotation
 * progress. stopCapture leaves the recording state at most once per start and launches
 * StopRecordingCoroutine, while saveAndFinalizeCapture runs FinalizeCaptureLambda on the IO
 * dispatcher and then emits the parsing events.
 */
package com.beltevik.sdk.camerax.internal.plugins.lansator

import android.annotation.TargetApi
import app.lansator.core.FrameData
import app.lansator.core.ImageSize
import app.lansator.core.listener.Marker
import app.lansator.core.ar.Reporter
import app.render.encode.FrameEncoder
import app.device.DeviceCapabilities
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.analytics.ResultDefaults
import com.beltevik.sdk.camerax.extras.capture.CaptureOptions
import com.beltevik.sdk.camerax.internal.sdk.events.CameraMetaEvent
import app.lansator.core.LansatorDataManager
import com.beltevik.sdk.camerax.internal.frame.FrameListener
import com.beltevik.sdk.camerax.internal.utils.FrameMapper
import com.beltevik.sdk.camerax.internal.utils.TimeBase
import com.beltevik.sdk.camerax.launchSend
import com.beltevik.sdk.camerax.model.CaptureEvent
import com.beltevik.sdk.camerax.model.MotionHints
import com.beltevik.sdk.common.ext.LansatorCameraFrame
import beltevik.vislib.LansatorFrameInformation
import beltevik.vislib.LansatorRecordingLogic
import beltevik.vislib.MotionDirectionHint
import beltevik.vislib.SensorEvent
import java.io.File
import java.util.Collections
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.util.AppUtils

/**
 * The helper classes StartRecordingCoroutine, ProcessFrameContinuation, StopRecordingCoroutine and
 * FinalizeCaptureLambda are all handed this instance, so its internal fields are shared with them.
 */
internal class LansatorRecorder2 @TargetApi(21) constructor(
    internal val eventDispatcher: Dispatcher<Event>,
    internal val lifecycleController: LifecycleController,
    private val outputFile: File,
    internal val dispatcherProvider: FrameMapper,
    internal val settings: CameraMetaEvent,
    enabled: Boolean,
    internal val recordingMode: LansatorRecordingMode
) {
    /**
     * With a capacity of 5, offerFrame is rejected without suspending once five frames are
     * waiting.
     */
    internal val frameChannel = Channel<FrameData>(5)
    /**
     * Guards the check-and-set of recording in startCapture and stopCapture, so two concurrent
     * starts or stops cannot both succeed.
     */
    private val stateMutex = Mutex()
    internal val secondaryMutex = Mutex()
    private val captureMutex = Mutex()

    /**
     * Provides the uid, the encoder's videoPath and the container file path, and reset clears it.
     */
    internal var dataManager = LansatorDataManager(outputFile)

    /**
     * Both lensFacing and captureSize are read once from settings at construction, and captureSize
     * fixes the encoder's width and height.
     */
    val lensFacing: Int = settings.lensFacing
    internal val captureSize: ImageSize = settings.actualCaptureSize

    internal var frameListeners: Set<Marker>? = null
    internal var previousAngle = -1.0
    internal var currentAngle = -1.0

    internal var recordingThread: FrameEncoder? = null
    internal var recordingLogic: LansatorRecordingLogic? = null
    var imageProcessor: Reporter? = null
    var captureOptions: CaptureOptions? = null
    internal var frameListener: FrameListener? = null
    internal var lastFrame: LansatorCameraFrame? = null

    /**
     * Emptied by reset.
     */
    internal val frameInfos = ArrayList<LansatorFrameInformation>()

    private var startSignal: CompletableDeferred<Unit>? = null
    internal var stopSignal: Deferred<Unit>? = null
    internal var frameDrainJob: Deferred<Unit>? = null

    /**
     * startCapture sets timeBase back to unknown before every capture, and processSensorEvents
     * ignores sensor events while it stays unknown.
     */
    internal var timeBase = TimeBase.TIME_BASE_UNKNOWN
    /**
     * processFrame stops the capture once recordingLogic reports a stored_frame_counter of at
     * least this value.
     */
    internal val maxFrames = 1_000_000
    internal var timestampOffset: Long = 0
    internal var lastTimestamp: Long = 0

    private var recording = false
    internal var listening = false
    internal var isStopping = false
    internal var isProcessing = false
    var paused = false

    /**
     * These flags make each terminal event go out at most once. reset does not clear them, so the
     * limit applies to the whole instance.
     */
    private var terminatedSent = false
    private var successSent = false
    /**
     * The last progress, hint and IMU status are remembered so that events and logs are only
     * produced when a value changes.
     */
    private var lastProgress = 0.0
    private var lastMotionHints: MotionHints? = null
    private var lastImuStatus: LansatorRecordingLogic.ProcessIMUResult.Status? = null
    private var imuEventCount = 0
    private var droppedFrameCount = 0
    internal var invalidFrameCount = 0

    var validationMessages: Array<String> = arrayOf()
    internal val isCbdEnabled = DeviceCapabilities.getInstance().isCbdEnabled
    internal val isCkdEnabled = DeviceCapabilities.getInstance().isCkdEnabled
    internal val isRtoEnabled = DeviceCapabilities.getInstance().isRtoEnabled

    /**
     * Stops the encoder only if it is still recording, flushes it either way, and then drops all
     * per-capture objects. The recording flag and the frame channel are left untouched.
     */
    fun reset() {
        recordingThread?.let {
            if (it.recording) it.stopRecording()
            it.flush()
        }
        recordingThread = null
        frameInfos.clear()
        dataManager.clear()
        recordingLogic = null
        imageProcessor = null
        captureOptions = null
        setFrameListeners(null)
    }

    /* Called whenever the camera begins recording a lansator */
    suspend fun startCapture(): Boolean {
        // The lock is held only for the flag change, so a second caller gets false at once instead
        // of waiting for the setup below to finish.
        stateMutex.withLock {
            if (recording) {
                return false
            } else {
                recording = true
            }
        }

        // outputFile can be either a directory or a file inside the target directory. A file with
        // no parent, or a directory that cannot be created, aborts the start.
        val outputDirectory = if (outputFile.isDirectory) outputFile else outputFile.parentFile
        if (outputDirectory == null || (!outputDirectory.exists() && !outputDirectory.mkdirs())) {
            recording = false
            return false
        }

        try {
            // Any existing processor is closed first. If close throws, the start is abandoned and
            // the recording flag is cleared again.
            imageProcessor?.close()
        } catch (exception: Exception) {
            AppUtils.logException(TAG, exception.message, exception)
            recording = false
            return false
        }

        // The encoder is sized to captureSize and is started before it is stored, so reset can
        // stop it later.
        val recordingThread = FrameEncoder(
            captureSize.width,
            captureSize.height,
            /* multiInputs = */ true,
            /* showPreview = */ false)
        recordingThread.outputFile = dataManager.videoPath
        recordingThread.start()

        this@LansatorRecorder2.recordingThread = recordingThread

        // The timing fields are reset on the mapper's dispatcher, the same one that runs
        // StartRecordingCoroutine.
        withContext(dispatcherProvider.dispatcher()) {
            timeBase = TimeBase.TIME_BASE_UNKNOWN
            timestampOffset = 0
            lastTimestamp = 0
            StartRecordingCoroutine(this@LansatorRecorder2, recordingThread).run()
        }

        // The two fixed 0 arguments are passed as they are, between lensFacing and the capture
        // width.
        ResultDefaults.converter.logRecording(
            dataManager.uid,
            lensFacing,
            0,
            0,
            captureSize.width,
            captureSize.height
        )

        // The in-progress event carries the container file path, not the video path.
        val capturingInfo = CaptureEvent.createInProgressEvent(dataManager.getContainerFile().path)
        capturingInfo.description = "Capture Started, In Progress"
        eventDispatcher.launchSend(CameraRecordingEvent.CaptureEvent(capturingInfo))

        return true
    }

    /**
     * Queues a camera frame for processing. The frame is retained when the queue accepts it.
     */
    fun offerFrame(frame: FrameData): Boolean {
        // trySend() never suspends. It fails when all 5 slots are taken or the channel is closed,
        // which is treated as not queued.
        val offered = try {
            frameChannel.trySend(frame).isSuccess
        } catch (ignored: Exception) {
            AppUtils.logError(TAG, "Channel was already closed")
            false
        }

        if (offered) {
            // A frame is retained only after it is queued, so a rejected frame leaves its
            // reference count unchanged.
            frame.cameraFrame?.retain()
        }
        return offered
    }

    /**
     * Returns false without processing when the frame has no cameraFrame. Any exception from
     * processing stops the capture and also yields false.
     */
    suspend fun analyzeFrame(frame: FrameData): Boolean = withContext(Dispatchers.Default) {
        frame.cameraFrame ?: return@withContext false

        try {
            ProcessFrameContinuation(this@LansatorRecorder2, frame).process(this)
        } catch (exc: Exception) {
            AppUtils.logException(TAG, exc.message, exc)
            stopCapture("Imaging processing failed.")
            false
        }
    }

    /**
     * Returns whether recordingLogic chose to store this frame, or false when not recording, when
     * recordingLogic is missing, or when the native call returns null.
     */
    suspend fun processFrame(timestampNs: Long, frame: FrameData, cameraFrame: LansatorCameraFrame): Boolean {
        if (!recording) return false
        val recordingLogic = recordingLogic ?: return false

        val processFrameResult: LansatorRecordingLogic.ProcessFrameResult =
            withContext(dispatcherProvider.dispatcher()) {
                recordingLogic.process(cameraFrame.nativeImage, frame.frameModel, false)
            } ?: return false

        // A failed validation forces the FAILURE status, so it takes the stop branch below even
        // when the native status was different.
        val validationFailed = reportValidationFailures(processFrameResult.validation_results)
        if (validationFailed) {
            processFrameResult.status = LansatorRecordingLogic.ProcessFrameResult.Status.FAILURE
        }

        // Hints with no matching case map to a null hint. A hint event is sent only when the hint
        // changes, so the sequence RIGHT, RIGHT, LEFT sends two events.
        processFrameResult.motion_direction_hint?.let { hint ->
            AppUtils.logDebug(TAG, "onMotionHint: " + hint.name)
            val motionHints = MotionHints(
                when (hint) {
                    MotionDirectionHint.MOTION_RIGHT -> MotionHints.Hint.MOTION_RIGHT
                    MotionDirectionHint.MOTION_LEFT -> MotionHints.Hint.MOTION_LEFT
                    MotionDirectionHint.MOTION_UP -> MotionHints.Hint.MOTION_UP
                    MotionDirectionHint.MOTION_DOWN -> MotionHints.Hint.MOTION_DOWN
                    else -> null
                }
            )
            if (motionHints != lastMotionHints) {
                lastMotionHints = motionHints
                eventDispatcher.launchSend(CameraRecordingEvent.MotionHint(motionHints))
            }
        }

        val frameDropInfo = processFrameResult.frame_dropping_information
        val frameStored = frameDropInfo.store_frame
        if (!frameStored) {
            droppedFrameCount++
            if (!frameDropInfo.frame_was_valid) {
                // The count is logged before it is incremented, so the first invalid frame logs
                // total: 0.
                AppUtils.logError(TAG, "The frame was invalid. Possibly a single color frame. total: $invalidFrameCount")
                invalidFrameCount++
            }
            // Tell every registered listener which frame was dropped
            frameListeners?.forEach { listener -> listener.onFrameDropped(timestampNs) }
        }

        // Every branch returns frameStored, so the frame that ends the capture is still reported
        // as stored when the logic kept it. Calling stopCapture again is harmless because it
        // returns false once recording is already false.
        val status = processFrameResult.status
        return when {
            status == LansatorRecordingLogic.ProcessFrameResult.Status.SUCCESS_STOP_RECORDING -> {
                AppUtils.logDebug(TAG, "Stop SUCCESS_STOP_RECORDING")
                stopCapture("Stopped success")
                if (!successSent) {
                    successSent = true
                    eventDispatcher.launchSend(CameraRecordingEvent.SuccessfulStop())
                }
                frameStored
            }
            status == LansatorRecordingLogic.ProcessFrameResult.Status.FAILURE -> {
                AppUtils.logDebug(TAG, "Stop FAILURE")
                val message = if (validationFailed) "Enabled validation failed during capture" else "Capture terminated unexpectedly."
                stopCapture(message)
                if (!terminatedSent) {
                    terminatedSent = true
                    eventDispatcher.launchSend(CameraRecordingEvent.TerminatedPrematurely())
                }
                frameStored
            }
            else -> {
                // This counter check runs only when the status is neither a success stop nor a
                // failure.
                if (processFrameResult.frame_dropping_information.stored_frame_counter >= maxFrames) {
                    AppUtils.logDebug(TAG, "Stop MAX_FRAMES_REACHED")
                    stopCapture("Maximum capture length reached.")
                    if (!terminatedSent) {
                        terminatedSent = true
                        eventDispatcher.launchSend(CameraRecordingEvent.MaxFramesReached())
                    }
                }
                frameStored
            }
        }
    }

    /**
     * Returns true when any result is INVALID, and sends one event carrying all the invalid
     * results. Null or empty input returns false and sends nothing.
     */
    internal fun reportValidationFailures(results: Array<LansatorRecordingLogic.ValidationResult>?): Boolean {
        var failed = false
        if (results != null && results.isNotEmpty()) {
            val invalidResults = results
                .filter { it.result == LansatorRecordingLogic.ValidationResult.Result.INVALID }
                .toMutableList()

            if (invalidResults.size > 0) {
                val message = CaptureEvent.createValidationFailedEvent(invalidResults)
                eventDispatcher.launchSend(CameraRecordingEvent.CaptureEvent(message))
                failed = true
            }
        }
        return failed
    }

    /**
     * Does nothing until recordingLogic is set, recording is true and the time base is known. The
     * events are mapped lazily, so each processIMU call happens just before its result is handled.
     */
    fun processSensorEvents(sensorEvents: List<SensorEvent>) {
        val recordingLogic = recordingLogic ?: return
        if (!recording) return
        if (timeBase == TimeBase.TIME_BASE_UNKNOWN) return

        for (result in sensorEvents.asSequence().map { recordingLogic.processIMU(it) }) {
            if (result != null) {
                imuEventCount++
                val progress = result.rotation_status.progress
                if (progress != lastProgress) {
                    lastProgress = progress
                    // Progress is sent with 360 as its second value, and only when it differs from
                    // the last value sent.
                    val rotationProgress = CameraRecordingEvent.Progress(progress, 360)
                    eventDispatcher.launchSend(rotationProgress)
                }
                // Enum constants are singletons, so !== works like !=. Each distinct non-success
                // status is logged once in a row.
                if (result.status !== LansatorRecordingLogic.ProcessIMUResult.Status.SUCCESS &&
                    result.status !== lastImuStatus) {
                    lastImuStatus = result.status
                    AppUtils.logError(TAG, "onFailure: " + result.status.name)
                }
            }
        }
    }

    /**
     * Returns true only for the call that actually ends recording. Reporting, stop events and the
     * launched stop work happen outside the lock.
     */
    suspend fun stopCapture(message: String?): Boolean {
        // Only one caller may move the recorder out of the recording state
        stateMutex.withLock {
            if (!recording) return false
            recording = false
        }
        imageProcessor?.report(message)
        eventDispatcher.launchSend(CameraRecordingEvent.CaptureEvent(
            CaptureEvent.createStoppedEvent("CAPTURE_STOPPED. $message")
        ))

        // The reason becomes "1" only for the exact message "Camera moved backwards". Every other
        // message, including null, gives "0".
        var reason = "0"
        if ("Camera moved backwards" == message) {
            reason = "1"
        }

        // Save everything and report the result. Launched, not awaited: a stop from within the frame
        // drain loop would otherwise wait for that loop to end.
        lifecycleController.launch(Dispatchers.Default) {
            // A null message is passed on as an empty string.
            StopRecordingCoroutine(this@LansatorRecorder2, message ?: "", Ref.ObjectRef<String>().apply { element = reason }).run()
        }

        return true
    }

    /**
     * Emits ParsingErrored followed by ParsingComplete on failure, and only ParsingComplete on
     * success, after the finalize step returns.
     */
    suspend fun saveAndFinalizeCapture(message: String?, success: Boolean) {
        withContext(Dispatchers.IO) {
            FinalizeCaptureLambda(this@LansatorRecorder2, success, message)(this)
            if (!success) {
                eventDispatcher.launchSend(CameraRecordingEvent.ParsingErrored())
            }
            eventDispatcher.launchSend(CameraRecordingEvent.ParsingComplete())
        }
    }

    fun setFrameListeners(listeners: Set<Marker>?) {
        // unmodifiableSet returns a read-only view, so later changes to the caller's set still
        // show through.
        frameListeners = listeners?.let { Collections.unmodifiableSet(it) }
    }

    /**
     * Reads the flag without taking stateMutex.
     */
    val isRecording: Boolean
        get() = this.recording

    fun getFrameListeners(): Set<Marker>? {
        return this.frameListeners
    }

    companion object {
        private const val TAG = "ImageProcessor"

        init {
            // The native library is loaded once, before LansatorRecorder2 is first used, since the
            // recording logic and sensor types call into it.
            System.loadLibrary("vislib_jni")
        }
    }
}
