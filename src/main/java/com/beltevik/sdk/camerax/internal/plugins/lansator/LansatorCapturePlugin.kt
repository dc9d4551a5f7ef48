/*
 * Connects camera events to an ArFrameProcessor and a LansatorRecorder. startCapture only sets the
 * recording flag, stores the target file and sends a start event. The recording itself begins when
 * a CameraMetaEvent arrives while the flag is set. Each later CameraBundleEvent retains its frame,
 * copies exposure and ISO onto it and submits it to the processor through the frame mapper's
 * dispatcher. stopCapture clears the flag and stops the recorder in the background, and destroy
 * shuts the processor down.
 */
package com.beltevik.sdk.camerax.internal.plugins.lansator

import androidx.lifecycle.Lifecycle
import app.lansator.core.ar.ArFrameProcessor
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.controls.LansatorCaptureControl
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.sdk.events.CameraBundleEvent
import com.beltevik.sdk.camerax.internal.sdk.events.CameraMetaEvent
import com.beltevik.sdk.camerax.internal.utils.FrameMapper
import com.beltevik.sdk.camerax.model.CaptureEvent
import com.beltevik.sdk.camerax.plugins.BasePlugin
import app.util.AppUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LansatorCapturePlugin(eventDispatcher: Dispatcher<Event>, lifecycleController: LifecycleController) :
    BasePlugin(eventDispatcher, lifecycleController), LansatorCaptureControl {

    /**
     * Gates all handling in onEvent; startCapture sets it, and stopCapture or a CAPTURE_FAILED
     * event clears it.
     */
    override var recording = false
    override var recordingListener: ((CameraRecordingEvent) -> Unit)? = null
    /**
     * Null until the first accepted startCapture; it is handed to the recorder on every
     * CameraMetaEvent.
     */
    private var captureFile: File? = null

    @JvmField
    internal val recorder = LansatorRecorder(eventDispatcher, lifecycleController)
    /**
     * Built and started at construction, so the processor runs before any capture. recorder is
     * declared above, which makes it initialized before this block registers the processor with
     * it.
     */
    internal val imageProvider = ArFrameProcessor().apply {
        outputListener = LansatorFrameFilter(this@LansatorCapturePlugin)
        recorder.addListener(this)
        startProcessing()
    }

    /**
     * Both reading and writing always throw.
     */
    override var captureResolution: ImageResolution
        get() {
            throw UnsupportedOperationException("Resolution is used from the configured output config (via LansatorFabric)")
        }
        set(_) {
            throw UnsupportedOperationException("Resolution is used from the configured output config (via LansatorFabric)")
        }

    override fun setRecordingMode(recordingMode: LansatorRecordingMode) {
        recorder.setRecordingMode(recordingMode)
    }

    /**
     * This must stay below imageProvider because it reads the processor's inputQueue at
     * initialization.
     */
    private val frameMapper = FrameMapper(imageProvider.inputQueue)

    override fun startCapture(target: File) {
        // When the lifecycle is not at least STARTED or the processor is not ready, the call does
        // nothing and sends no event.
        if (isAtLeast(Lifecycle.State.STARTED) && isProviderReady()) {
            captureFile = target
            recording = true
            sendEvent(com.beltevik.sdk.camerax.internal.sdk.events.CaptureEvent.Start())
        }
    }

    override fun stopCapture() {
        recording = false
        // Runs in GlobalScope on the Default dispatcher, so the stop is not cancelled with the
        // lifecycle; stopRecording is a suspend call.
        GlobalScope.launch(Dispatchers.Default) {
            sendEvent(com.beltevik.sdk.camerax.internal.sdk.events.CaptureEvent.Stop())
            recorder.stopRecording()
        }
    }

    override fun onEvent(event: Event) {
        // When the processor is not ready or recording is off, nothing here runs, but the event
        // still reaches the listener and the base class below.
        if (isProviderReady() && recording) {
            when (event) {
                is CameraMetaEvent -> {
                    recorder.setMetaData(event)
                    // Every CameraMetaEvent while recording calls startRecording; the recorder
                    // refuses while a session is already recording.
                    recorder.startRecording(frameMapper, captureFile)
                }

                is CameraBundleEvent -> {
                    if (recorder.isRecording) {
                        // Retained before the coroutine starts so the frame outlives this event;
                        // submitFrame releases it after handing it over.
                        event.lansatorCameraFrame.retain()
                        launch(Dispatchers.Default) {
                            recorder.addSensorEvents(event.sensorEvents)

                            // Add parameters from the capture result to the frame
                            event.captureResult.let { result ->
                                event.lansatorCameraFrame.exposure =
                                    result.sensorExposureTime.toDouble() / 1000000000
                                // The exposure above is divided by 1e9, so 20000000 becomes 0.02;
                                // sensitivity is copied unchanged.
                                event.lansatorCameraFrame.iso = result.sensorSensitivity
                            }

                            // Submission switches to the frame mapper's dispatcher, the same
                            // mapper built on the processor's input queue.
                            withContext(frameMapper.dispatcher()) {
                                submitFrame(event.lansatorCameraFrame)
                            }
                        }
                    }
                }

                // Stop recording when the capture failed
                is CameraRecordingEvent.CaptureEvent -> {
                    // Only a failed capture clears the flag; the recorder itself is not stopped
                    // here.
                    if (event.event.captureStatus == CaptureEvent.CaptureStatus.CAPTURE_FAILED) {
                        recording = false
                    }
                }
            }
        }

        // Every CameraRecordingEvent reaches the listener, whatever the readiness or recording
        // state.
        recordingListener?.let { listener ->
            if (event is CameraRecordingEvent) {
                listener(event)
            }
        }

        super.onEvent(event)
    }

    private fun isProviderReady(): Boolean {
        return imageProvider.isReady()
    }

    override fun destroy() {
        super.destroy()
        // base destroy runs first; any exception from shutdown is logged as a warning and
        // swallowed.
        try {
            imageProvider.shutdown()
        } catch (e: Exception) {
            AppUtils.logWarning("BaseMotionImageProvider", "AREngineManager close exception: ${e.message}")
        }
    }
}
