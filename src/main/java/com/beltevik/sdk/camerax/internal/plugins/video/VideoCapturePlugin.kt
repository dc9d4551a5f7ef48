/*
 * Records video to a file through a VideoCapture. Its input surface joins the camera pipeline as
 * an inactive YUV output, and control events switch that output on and off. setup must run first:
 * it picks the closest supported resolution, creates the surface and adds its output config under
 * a per-instance key. startCapture posts a Custom config naming that surface, starts recording and
 * registers this object as surface listener, so each new surface is re-sent through invoke.
 * Completion and failure come back from the recorder callback as CameraRecordingEvents, which
 * onEvent also hands to recordingListener.
 */
package com.beltevik.sdk.camerax.internal.plugins.video

import android.graphics.ImageFormat
import android.view.Surface
import app.util.AppUtils
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.CameraInfo
import com.beltevik.sdk.camerax.camera.ImageResolution
import com.beltevik.sdk.camerax.camera.OutputConfig
import com.beltevik.sdk.camerax.camera.findClosest
import com.beltevik.sdk.camerax.camera2.Camera2Config
import com.beltevik.sdk.camerax.camera2.Camera2OutputConfig
import com.beltevik.sdk.camerax.controls.RecordingCaptureControl
import com.beltevik.sdk.camerax.events.CameraRecordingEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.sdk.events.CameraControlEvent
import com.beltevik.sdk.camerax.model.CaptureEvent
import com.beltevik.sdk.camerax.plugins.BasePlugin
import com.beltevik.sdk.camerax.postSend
import java.io.File

class VideoCapturePlugin(
    eventDispatcher: Dispatcher<Event>,
    lifecycleController: LifecycleController
) : BasePlugin(eventDispatcher, lifecycleController), RecordingCaptureControl,
    (Surface) -> Unit {

    /**
     * The setter pushes the size to the recorder before storing it, so assigning here, as setup
     * does, resizes the capture too.
     */
    override var captureResolution: ImageResolution = ImageResolution.TARGET_1920x1080
        set(value) {
            videoCapture.setResolution(value.size)
            field = value
        }

    /**
     * The timestamp suffix gives each instance its own key, and setup and sendSurfaceOutput use
     * the same key so both describe one output entry.
     */
    private val configKey = "videoConfig_" + System.currentTimeMillis()

    private val videoCapture = VideoCapture()

    override var recording = false

    /**
     * Set by stopCapture and cleared only when a surface arrives through invoke; while it is true,
     * startCapture refuses to begin.
     */
    private var stopping = false

    override var recordingListener: ((CameraRecordingEvent) -> Unit)? = null

    private fun Surface.sendSurfaceOutput() {
        eventDispatcher.sendEvent(
            CameraControlEvent.UpdateOutputConfig(
                Camera2OutputConfig().also {
                    it.key = configKey
                    it.captureOutput = false
                    it.size = captureResolution
                    it.captureOutputFormat = COMPATIBLE_FORMAT
                    it.surfaces.add(this)
                    // Registered inactive, so the output is not enabled until startCapture posts a
                    // config naming the surface.
                    it.active = false
                }
            )
        )
        stopping = false
    }

    override fun invoke(surface: Surface) {
        surface.sendSurfaceOutput()
    }

    override fun destroy() {
        super.destroy()
        videoCapture.release()
    }

    override fun onEvent(event: Event) {
        // Only recording events reach the listener; every event still goes on to the base handler.
        if (recordingListener != null && event is CameraRecordingEvent) {
            recordingListener?.invoke(event)
        }
        super.onEvent(event)
    }

    fun setup(camera: CameraInfo, outputs: MutableSet<OutputConfig>) {
        // A null result from findClosest reaches the elvis branch and throws
        // IllegalStateException. Otherwise the pair's second value becomes the resolution through
        // the setter, before the surface is created.
        findClosest(camera, captureResolution)?.let {
            captureResolution = it.second
            val surface = videoCapture.createSurface(camera)
            // Throws NoSuchElementException if outputs is empty; it clears capture on whichever
            // entry the set iterates first.
            outputs.first().captureOutput = false
            outputs.add(
                Camera2OutputConfig().also { output ->
                    output.key = configKey
                    output.captureOutput = false
                    output.size = captureResolution
                    output.captureOutputFormat = COMPATIBLE_FORMAT
                    output.surfaces.add(surface)
                    output.active = false
                }
            )
        } ?: throw IllegalStateException("Provided resolution is illegal")
    }

    override fun startCapture(file: File) {
        // A start while recording, or after a stop before a new surface has come back, is only
        // logged.
        if (stopping || recording) {
            AppUtils.log(TAG, "Still recording or still in stopping state.")
            return
        }

        val surface = videoCapture.surface
        if (surface == null) {
            AppUtils.log(TAG, "The VideoCapture has no active surface")
            return
        }
        // Stays true until the error or saved callback below resets it; stopCapture does not clear
        // it.
        recording = true

        // Enables the video output by sending a Custom config whose surface set holds only this
        // surface.
        eventDispatcher.postSend(CameraControlEvent.Custom(Camera2Config().also { it.surfaces = mutableSetOf(surface) })
        )

        videoCapture.startRecording(
            file,
            listener = object : VideoCapture.OnVideoSavedListener {

                override fun onError(
                    error: VideoCapture.VideoCaptureError,
                    message: String,
                    cause: Throwable
                ) {
                    AppUtils.log(TAG, "Video capture failed due to: $message")
                    recording = false
                    eventDispatcher.sendEvent(
                        CameraRecordingEvent.CaptureEvent(
                            CaptureEvent.createFailedEvent(message)
                        )
                    )
                }

                override fun onVideoSaved(file: File) {
                    recording = false
                    eventDispatcher.sendEvent(
                        CameraRecordingEvent.CaptureEvent(
                            CaptureEvent.createCompletedEvent(file.absolutePath)
                        )
                    )
                }
            }
        )

        // Registered after starting, so surfaces the recorder reports later reach invoke and are
        // re-sent as output updates.
        videoCapture.setSurfaceListener(this)
    }

    override fun stopCapture() {
        stopping = true
        // The posted config has no surfaces, so the video surface is no longer listed.
        eventDispatcher.postSend(CameraControlEvent.Custom(Camera2Config()))
        videoCapture.stopRecording()
        // The stopped event is sent at once, apart from the saved or error event that the recorder
        // callback sends later.
        eventDispatcher.sendEvent(
            CameraRecordingEvent.CaptureEvent(
                CaptureEvent.createStoppedEvent("Stopped due to user action")
            )
        )
    }

    companion object {
        private const val TAG = "VideoCapturePlugin"
        private const val COMPATIBLE_FORMAT = ImageFormat.YUV_420_888
    }
}
