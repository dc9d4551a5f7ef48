/*
 * Holds settings that outlive one recording and copies them into a fresh LansatorRecorder2 each
 * time startRecording succeeds. Only the latest session is kept in rec, and stop, sensor and frame
 * calls are forwarded to it. setMetaData must come before startRecording, and it also resizes the
 * shared frame pool. The new session's capture starts asynchronously on the IO dispatcher through
 * startIfIdle, so a true result means only that the session was created.
 */
package com.beltevik.sdk.camerax.internal.plugins.lansator

import app.auth2.AppConfig
import app.lansator.core.FrameData
import app.lansator.core.LansatorFramePool
import app.lansator.core.ar.Reporter
import app.lansator.core.listener.Marker
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.internal.frame.FrameListener
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.sdk.events.CameraMetaEvent
import com.beltevik.sdk.camerax.internal.utils.FrameMapper
import app.util.AppUtils
import beltevik.vislib.SensorEvent
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps settings between recordings and applies them to each new LansatorRecorder2; at most one runs
 * at a time.
 */
internal class LansatorRecorder(
    private val eventDispatcher: Dispatcher<Event>,
    private val lifecycle: LifecycleController
) {
    /**
     * Created lazily by the first non-null addListener; being a set, adding the same listener
     * twice has no effect. Every new session receives it.
     */
    private var listeners: MutableSet<Marker>? = null
    private var fastMode = false
    private var imageProcessor: Reporter? = null
    private var frameListener: FrameListener? = null
    private var metaData: CameraMetaEvent? = null
    private var validationMessages: Array<String>? = null
    private var listening = false
    /**
     * Serializes the check and replacement of rec inside startRecording.
     */
    private val lock = Any()
    /**
     * Read only when a session is created, so a mode change affects later recordings, not a
     * running one.
     */
    private var recordingMode = LansatorRecordingMode.MANUAL

    /**
     * Replaced on each accepted start and never cleared here; a stopped session stays until the
     * next start.
     */
    private var rec: LansatorRecorder2? = null

    companion object {
        private const val TAG = "LansatorRecorder"
    }

    /**
     * [metaData] must have been set before.
     */
    fun startRecording(frameMapper: FrameMapper?, file: File?): Boolean {
        // Taken as a local so the session keeps this metadata even if setMetaData is called again.
        val metaSnapshot: CameraMetaEvent = metaData
            ?: run {
                AppUtils.logWarning(TAG, "The metaData has to be set!")
                return false
            }

        // The mkdirs result is ignored; the existence check below decides. A bare name such as
        // "out.mp4" has no parent, so the call returns false.
        if (file != null) {
            file.parentFile?.mkdirs()
        }

        if (file == null || file.parentFile == null || !file.parentFile.exists()) {
            AppUtils.logError(TAG, "Recording path does not exist.")
            return false
        }

        AppConfig.getInstance().load()

        synchronized(lock) {
            // Only a session that is still recording blocks the start; a finished one is simply
            // replaced.
            if (rec?.isRecording == true) {
                AppUtils.logDebug(TAG, "Already recording!")
                return false
            }

            // A null frameMapper throws here, and null validationMessages become an empty array.
            val newRec = LansatorRecorder2(eventDispatcher, lifecycle, file, frameMapper!!, metaSnapshot, fastMode, recordingMode)
                .apply {
                    setFrameListeners(listeners)
                    imageProcessor = this@LansatorRecorder.imageProcessor
                    frameListener = this@LansatorRecorder.frameListener
                    validationMessages = this@LansatorRecorder.validationMessages ?: arrayOf()
                    listening = this@LansatorRecorder.listening
                }
            rec = newRec

            // The session is assigned before its capture starts, so isRecording may still be false
            // right after this returns true.
            lifecycle.launch(Dispatchers.IO) {
                startIfIdle(newRec)
            }
        }

        return true
    }

    /**
     * Adds a [Marker] to the recorder.
     * @param listener the new Marker.
     * @return this for method chaining.
     */
    fun addListener(listener: Marker?): LansatorRecorder {
        if (listener != null) {
            if (listeners == null) {
                listeners = HashSet()
            }
            listeners?.add(listener)
        }
        return this
    }

    /**
     * Sets the meta data for current recording. Should be called before startRecording.
     * @param metaData the new metaData.
     * @return this for method chaining.
     */
    fun setMetaData(metaData: CameraMetaEvent): LansatorRecorder {
        this.metaData = metaData
        // Resizes the pool to the actual capture size on every call.
        LansatorFramePool.getInstance().updatePoolSize(metaData.actualCaptureSize.width, metaData.actualCaptureSize.height)
        return this
    }

    suspend fun stopRecording() {
        stopRecordingWithReason("User initiated")
    }

    suspend fun stopRecordingWithReason(reason: String?) {
        // Does nothing when there is no session or it is not recording.
        rec?.takeIf { it.isRecording }
            ?.stopCapture(reason)
    }

    fun setRecordingMode(newMode: LansatorRecordingMode) {
        // MANUAL is always allowed; the other modes depend on AppConfig flags. For example,
        // PORTRAIT with "portrait" disabled falls back to MANUAL and logs a warning.
        val isEnabled = when (newMode) {
            LansatorRecordingMode.MANUAL -> true
            LansatorRecordingMode.STAB3D -> AppConfig.getInstance().isModeEnabled("car")
            LansatorRecordingMode.PORTRAIT -> AppConfig.getInstance().isModeEnabled("portrait")
            LansatorRecordingMode.TURNTABLE -> AppConfig.getInstance().isModeEnabled("turn")
            else -> false
        }

        if (isEnabled) {
            recordingMode = newMode
        } else {
            recordingMode = LansatorRecordingMode.MANUAL
            AppUtils.logWarning(TAG, "setRecordingMode $newMode mode is not enabled. Using MANUAL instead.")
        }
    }

    fun addSensorEvents(events: List<SensorEvent>) {
        // Forwarded even when the session is not recording, and dropped when there is no session.
        rec?.processSensorEvents(events)
    }

    fun processFrame(frame: FrameData?, frameTimestamp: Long): Boolean {
        // Returns true when no session is recording, false for a null frame during recording, and
        // offerFrame's result otherwise.
        return rec?.takeIf { it.isRecording }?.offerFrame(frame ?: return false)
            ?: true
    }

    val isRecording: Boolean
        get() = rec?.isRecording == true
}
