/*
 * Drives one Camera2 device through opening, reopening, closing and releasing states, mirroring
 * each change from an atomic reference into LiveData. Public calls queue work on the camera
 * dispatcher, while the device StateCallback runs on a dedicated handler thread and finishes the
 * transitions they start; a request made mid-transition may only set a target state that the
 * callback later acts on. Once the device opens, a capture session is built from the requested
 * config merged with the config shared with the camera control and image producer. Each reset
 * swaps in a new session and carries pending capture requests over.
 */
package com.beltevik.sdk.camerax.camera2

import android.annotation.SuppressLint
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import androidx.lifecycle.LiveData
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.EventListener
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.analytics.ResultDefaults
import com.beltevik.sdk.camerax.camera.Camera
import com.beltevik.sdk.camerax.camera.Camera.State
import com.beltevik.sdk.camerax.camera.CameraControl
import com.beltevik.sdk.camerax.camera.Config
import com.beltevik.sdk.camerax.camera.dispatchers.CameraDispatchers
import com.beltevik.sdk.camerax.camera.exceptions.CameraInfoUnavailableException
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.onSaveEvent
import androidx.lifecycle.MutableLiveData
import app.util.AppUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference

/**
 * Implements the [Camera] interface using [CameraManager].
 */
class Camera2(
    private val cameraId: String,
    private val cameraManager: CameraManager,
    private val eventDispatcher: Dispatcher<Event>,
    private val lifecycleController: LifecycleController
) : Camera, EventListener {

    /**
     * Every transition reads and writes this holder; stateData only mirrors it for observers.
     */
    private val state = AtomicReference(Camera.State.UNINITIALIZED)
    /**
     * Updated through postValue in setState, so observers may see a change later than the atomic
     * value and may miss intermediate states.
     */
    private val stateData = MutableLiveData<Camera.State>()

    /**
     * Non-null only between onOpened storing the device and a close, error or release path
     * clearing it; while it is null, openCaptureSession does nothing beyond a reset.
     */
    private var cameraDevice: CameraDevice? = null

    /**
     * Filled during construction by getCameraInfo, so the lens-facing logging in openCameraDevice
     * and releaseResources normally finds it set.
     */
    private var cameraInfo: Camera2CameraInfo? = null

    /**
     * Cleared on every close and release path; getImageProducer recreates it on demand, for
     * example when onEvent or openCaptureSession runs after a release.
     */
    private var imageProducer: Camera2ImageProducer? = null

    private val cameraControl: CameraControl
    /**
     * Provides the looper for the handler passed to openCamera and to every capture session, so
     * device and session callbacks run on this thread. An exception escaping a message ends the
     * loop; it is logged here instead of propagating, and the thread then stops.
     */
    private val cameraThread: HandlerThread =
        object : HandlerThread("Camera2HandlerThread") {
            override fun run() {
                try {
                    super.run()
                } catch (e: Exception) {
                    AppUtils.logException(TAG, "Issue during execution on Handler", e)
                }
            }
        }
    private val cameraHandler: Handler

    /**
     * Replaced on every reset rather than reopened, so code should read this field afresh instead
     * of holding on to an instance.
     */
    private var captureSession: Camera2CaptureSession
    /**
     * Replaced wholesale by configure(), never merged into; every session config built later
     * merges it with controlConfigBuilder.
     */
    private var requestedConfigBuilder = Camera2SessionConfig.Builder()
    /**
     * The same builder instance is handed to both the camera control and the image producer, and
     * its contents are merged with the requested config whenever a session is opened, reset or
     * configured.
     */
    private val controlConfigBuilder = Camera2SessionConfig.Builder()

    init {
        // Handler thread for all camera commands and listeners.
        cameraThread.start()
        // The looper exists only after start(), so the thread must be started before this Handler
        // is built; captureSession and cameraControl below both need the handler.
        cameraHandler = Handler(cameraThread.looper)

        captureSession =
            Camera2CaptureSession(cameraHandler, eventDispatcher, lifecycleController)

        // Calling getCameraInfo here fills the cache; if it throws CameraInfoUnavailableException,
        // construction fails.
        cameraControl = Camera2CameraControl(
            cameraHandler,
            this,
            controlConfigBuilder,
            eventDispatcher,
            lifecycleController,
            getCameraInfo()
        )

        // Created eagerly so onEvent and openCaptureSession find a producer before the first open.
        getImageProducer()

        // Set last, after every collaborator exists, so open() sees INITIALIZED only on a fully
        // built object.
        setState(Camera.State.INITIALIZED)
    }

    /**
     * Opens the camera as a single action.
     */
    fun activate() {
        // open() itself only queues another coroutine, so the state check below sees whatever
        // state exists when open() returns. Config is applied and a session opened here only if
        // that state is already OPENED; otherwise onOpened performs the same two steps once the
        // device arrives.
        lifecycleController.launch(CameraDispatchers.camera) {
            open()
            if (getState() == Camera.State.OPENED) {
                applySessionConfig()
                openCaptureSession()
            }
        }
    }

    /**
     * Closes the CameraDevice on the camera dispatcher.
     */
    override fun close() {
        GlobalScope.launch(CameraDispatchers.camera) {
            Log.d(TAG, "Closing camera: $cameraId")
            when (getState()) {
                // While still opening, only the target state changes; onOpened then sees CLOSING
                // and closes the device, and onClosed moves the camera to INITIALIZED.
                State.OPENING, State.REOPENING -> {
                    setState(State.CLOSING)
                }
                // releaseResources closes the device; the resulting onClosed callback, seeing
                // CLOSING, resets the session and returns the camera to INITIALIZED.
                State.OPENED -> {
                    setState(State.CLOSING)
                    releaseResources()
                }
                else -> {
                    Log.d(
                        TAG, "close() ignored due to being in state: ${getState()}"
                    )
                }
            }
        }
    }

    /**
     * Sets the requested session config and reopens the capture session if the camera is open.
     */
    fun configure(builder: Camera2SessionConfig.Builder) {
        // Update to the newly configured parameters always.
        requestedConfigBuilder = builder

        // Only an open camera rebuilds its session immediately; in any other state the new builder
        // is used by the next applySessionConfig or openCaptureSession.
        when (getState()) {
            State.OPENED -> openCaptureSession()
            else -> Log.d(
                TAG, "configure() no action due to being in state: ${getState()}"
            )
        }
    }

    override fun getCameraControl(): CameraControl = cameraControl

    @Throws(CameraInfoUnavailableException::class)
    override fun getCameraInfo(): Camera2CameraInfo {
        // Lazily builds and caches the info; a constructor that throws leaves the cache empty, so
        // the next call tries again.
        var info = cameraInfo
        if (info == null) {
            info = Camera2CameraInfo(cameraManager, cameraId)
        }
        cameraInfo = info
        return info
    }

    override fun getLifecycleController(): LifecycleController = lifecycleController

    internal fun getStateLiveData(): LiveData<Camera.State> {
        return stateData
    }

    override fun onCameraControlCaptureRequests(captureConfigs: List<Config>) {
        submitCaptureRequests(captureConfigs)
    }

    override fun onCameraControlRepeatingUpdateSessionConfig(captureConfigs: List<Config>) {
        // The repeating requests go to whichever session is current when the coroutine runs, which
        // may be a newer one than at call time.
        lifecycleController.launch(CameraDispatchers.camera) {
            captureSession.issueRepeatingCaptureRequests(captureConfigs)
        }
    }

    override fun onCameraControlUpdateSessionConfig(sessionConfig: Camera2SessionConfig) {
        // Runs synchronously on the caller's thread, unlike the capture-request callbacks, and
        // only updates the current session's config with the requested config merged with the one
        // passed in.
        captureSession.setSessionConfig(
            Camera2SessionConfig.merge(requestedConfigBuilder.build(), sessionConfig)
        )
    }

    override fun onEvent(event: Event) {
        // getImageProducer recreates a producer that was released, so events still reach a
        // producer after a close.
        cameraControl.onSaveEvent(event)
        captureSession.onSaveEvent(event)
        getImageProducer().onSaveEvent(event)
    }

    /**
     * Opens the camera.
     */
    override fun open() {
        // INITIALIZED starts a fresh open; CLOSING becomes REOPENING so onClosed opens the device
        // again once the close completes; OPENING, OPENED and released states ignore the call.
        lifecycleController.launch(CameraDispatchers.camera) {
            when (getState()) {
                State.INITIALIZED -> openCameraDevice()
                State.CLOSING -> setState(State.REOPENING)
                else -> {
                    Log.d(
                        TAG, "open() ignored due to being in state: ${getState()}"
                    )
                }
            }
        }
    }

    /**
     * Opens the [CameraDevice] to prepare for a [CameraCaptureSession].
     */
    @SuppressLint("MissingPermission")
    fun openCameraDevice() {
        // OPENING is set before openCamera so the StateCallback, which runs on the handler thread,
        // finds the state it expects when onOpened or onError arrives.
        setState(Camera.State.OPENING)
        Log.d(TAG, "Opening camera: $cameraId")

        try {
            cameraManager.openCamera(
                cameraId,
                createStateCallback(),
                cameraHandler
            )
        } catch (e: Exception) {
            Log.e(TAG, "Unable to open camera $cameraId due to ${e.message}")

            // Reverting to INITIALIZED lets a later open() start over, since open() ignores a
            // camera left in OPENING.
            setState(Camera.State.INITIALIZED)
            return
        }

        // Register the lens facing of this camera.
        cameraInfo?.let { info ->

            ResultDefaults.converter.logCameraOpen(info.lensFacing)
        }
    }

    /**
     * Constructs a CameraCaptureSession using all currently configured outputs and session
     * config.
     */
    fun openCaptureSession() {
        // The reset runs first, so the previous session is closed and the producer stopped even
        // when no device is available.
        resetCaptureSession()

        val device = cameraDevice
        if (device == null) {
            Log.d(TAG, "CameraDevice is null")
            return
        }

        // Configure the image producer to create the appropriate output targets using the
        // requested session config.
        getImageProducer().activate(requestedConfigBuilder.build())

        // The producer was activated with the requested config just before this, so its output
        // targets exist when the merged config is applied. A CameraAccessException is only logged,
        // leaving the state OPENED with no new session.
        try {
            captureSession.open(
                Camera2SessionConfig.merge(requestedConfigBuilder.build(), controlConfigBuilder.build()),
                device
            )
        } catch (e: CameraAccessException) {
            Log.d(TAG, "Unable to configure camera $cameraId due to ${e.message}")
        }
    }

    /**
     * Pause the camera.
     * On legacy devices running [Build.VERSION_CODES.N] to [Build.VERSION_CODES.P], it calls
     * [configureAndClose]. Otherwise, it calls [close].
     */
    fun pause() {
        GlobalScope.launch(CameraDispatchers.camera) {
            // A failed hardware-level lookup counts as non-legacy, so pause falls back to a plain
            // close.
            val isLegacy = try {
                getCameraInfo().supportedHardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
            } catch (e: CameraInfoUnavailableException) {
                Log.w(TAG, "Check legacy device failed.", e)
                false
            }

            // Check device is legacy or not.
            if (Build.VERSION.SDK_INT in Build.VERSION_CODES.N..Build.VERSION_CODES.P && isLegacy) {
                // On legacy hardware from API 24 to 28, the camera gets a throwaway session before
                // closing instead of being closed directly.
                configureAndClose()
            } else {
                close()
            }
        }
    }

    /**
     * Closes resources and releases the [Camera]. Once released the camera cannot be reopened.
     */
    override fun release() {
        GlobalScope.launch(CameraDispatchers.camera) {
            when (getState()) {
                // Mid-transition, only the target becomes RELEASING; the pending onOpened,
                // onClosed or onError callback then sets RELEASED and quits the thread.
                State.CLOSING, State.OPENING, State.REOPENING -> {
                    setState(State.RELEASING)
                }
                // No device was opened, so release completes immediately and the thread is quit
                // below.
                State.INITIALIZED -> setState(State.RELEASED)
                State.OPENED -> {
                    setState(State.RELEASING)
                    // Closing the device triggers onClosed, which sees RELEASING, sets RELEASED
                    // and quits the thread.
                    cameraDevice?.close()
                    captureSession.notifyCameraDeviceClose()

                    imageProducer?.release()
                    imageProducer = null
                }
                else -> {
                    Log.d(
                        TAG, "release() ignored due to being in state: ${getState()}"
                    )
                }
            }


            try {
                // The thread is quit here only when release finished synchronously; otherwise a
                // device callback quits it after setting RELEASED.
                if (getState() == State.RELEASED) cameraThread.quitSafely()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Closes any active CameraCaptureSessions.
     */
    fun resetCaptureSession() {
        // Called on open, error and close paths; it never touches the device or the camera state,
        // only the producer and the session.
        Log.d(TAG, "Closing Capture Session")

        imageProducer?.stop()
        captureSession.close()

        // Copy the existing CaptureConfigurations so they can be applied to the newly constructed
        // CaptureSession.
        val captureConfigs = captureSession.getCaptureConfigs()

        // Construct a new CaptureSession, copying any intermediate state from the old capture
        // session.
        captureSession =
            Camera2CaptureSession(cameraHandler, eventDispatcher, lifecycleController)
        // The replacement gets the same merged config that openCaptureSession uses, so it starts
        // with the current settings.
        captureSession.setSessionConfig(
            Camera2SessionConfig.merge(requestedConfigBuilder.build(), controlConfigBuilder.build())
        )
        // Only issue capture requests when the new CaptureSession is not closed.
        if (captureSession.getState() != Camera2CaptureSession.State.CLOSED) {
            captureSession.issueCaptureRequests(captureConfigs)
        }
    }

    /**
     * Submits a number of capture requests to the current capture session.
     */
    fun submitCaptureRequests(captureConfigs: List<Config>) {
        // Queued on the camera dispatcher, so this call returns before the session receives the
        // requests.
        lifecycleController.launch(CameraDispatchers.camera) {
            Log.d(TAG, "issue capture request for camera $cameraId")
            captureSession.issueCaptureRequests(captureConfigs)
        }
    }

    /**
     * Creates the [CameraDevice.StateCallback] that switches the camera state depending on the
     * camera device state callback.
     */
    private fun createStateCallback() = StateCallback()

    /**
     * Tries to configure the camera and then closes it.
     */
    private fun configureAndClose() {
        // Runs inside pause()'s coroutine. Opening states just become CLOSING. An open camera gets
        // a throwaway preview session whose callbacks close the device, so the close finishes
        // through onClosed as a plain close does.
        when (getState()) {
            State.OPENING, State.REOPENING -> {
                setState(State.CLOSING)
            }
            State.OPENED -> {
                setState(State.CLOSING)

                // The regular session is reset before the throwaway session is opened on the same
                // device.
                resetCaptureSession()

                // Create temporary outputs and complete the configuration of the capture session.
                // These created resources will be released as soon as the CaptureSession is
                // configured and closed.
                val cameraDevice = cameraDevice ?: return
                // A SurfaceTexture sized 640 by 480 gives the throwaway session a single output
                // without involving the image producer.
                val surfaceTexture = SurfaceTexture(0)
                surfaceTexture.setDefaultBufferSize(640, 480)

                val surface = Surface(surfaceTexture)
                // Run from each exit below: when the session closes, when it fails to configure,
                // or when it cannot be opened.
                val surfaceReleaseRunner = SurfaceReleaser(surface, surfaceTexture)

                val config = Camera2SessionConfig.Builder()
                val outputConfig = Camera2OutputConfig()
                outputConfig.surfaces.add(surface)
                config.outputConfigs.add(outputConfig)
                config.template = CameraDevice.TEMPLATE_PREVIEW

                config.sessionStateCallbacks.add(object : CameraCaptureSession.StateCallback() {
                    // Closing right after configuration triggers onClosed below, which releases
                    // the device and the temporary surface.
                    override fun onConfigured(session: CameraCaptureSession) {
                        session.close()
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        releaseResources()
                        surfaceReleaseRunner.run()
                    }

                    override fun onClosed(session: CameraCaptureSession) {
                        releaseResources()

                        surfaceReleaseRunner.run()
                    }
                })

                try {
                    Log.d(TAG, "Start configAndClose.")
                    // This session is never stored in captureSession, so only its own state
                    // callbacks clean up after it.
                    Camera2CaptureSession(cameraHandler, eventDispatcher, lifecycleController).open(
                        config.build(),
                        cameraDevice
                    )
                } catch (e: CameraAccessException) {
                    Log.d(TAG, "Unable to configure camera $cameraId due to ${e.message}")
                    surfaceReleaseRunner.run()
                }
            }
            else -> {
                Log.d(
                    TAG,
                    "configAndClose() ignored due to being in state: ${getState()}"
                )
            }
        }
    }

    /**
     * Returns the [Camera2ImageProducer] associated with this [Camera2], creating it if needed.
     */
    private fun getImageProducer(): Camera2ImageProducer {
        // Rebuilt after every release with the shared control builder and the current camera info;
        // getCameraInfo may throw from here.
        var producer = imageProducer
        if (producer == null) {
            producer =
                Camera2ImageProducer(
                    eventDispatcher,
                    lifecycleController,
                    controlConfigBuilder,
                    getCameraInfo()
                )
            imageProducer = producer
        }

        return producer
    }

    /**
     * Releases the Surface before the SurfaceTexture it was created from.
     */
    private class SurfaceReleaser(
        private val surface: Surface,
        private val texture: SurfaceTexture
    ) : Runnable {
        override fun run() {
            surface.release()
            texture.release()
        }
    }

    private fun getState(): Camera.State = state.get()

    /**
     * Releases the producer and closes the device without changing state; the device's onClosed
     * callback then picks the next state from whatever close or configureAndClose has set.
     */
    private fun releaseResources() {
        imageProducer?.release()
        imageProducer = null

        cameraInfo?.let { info ->
            ResultDefaults.converter.logCameraClose(info.lensFacing)
        }
        (cameraDevice)?.close()
        cameraDevice = null
    }

    private fun applySessionConfig() {
        captureSession.setSessionConfig(
            Camera2SessionConfig.merge(requestedConfigBuilder.build(), controlConfigBuilder.build())
        )
    }

    private fun setState(state: Camera.State) {
        // The atomic is written first, so code reading getState() sees the change at once; the
        // LiveData update is posted to the main thread.
        this.state.set(state)
        stateData.postValue(state)
    }

    /**
     * Handles state callbacks during changes in the [CameraDevice].
     */
    inner class StateCallback : CameraDevice.StateCallback() {

        /**
         * Maps the known error codes to names for logging only; any other value logs as unknown.
         */
        private fun errorName(error: Int): String {
            return when (error) {
                CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "ERROR_CAMERA_IN_USE"
                CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "ERROR_MAX_CAMERAS_IN_USE"
                CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "ERROR_CAMERA_DISABLED"
                CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "ERROR_CAMERA_DEVICE"
                CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "ERROR_CAMERA_SERVICE"
                else -> "UNKNOWN ERROR"
            }
        }

        /**
         * Marks REOPENING, then pause() queues close() or configureAndClose(), each of which turns
         * REOPENING into CLOSING when it runs.
         */
        private fun reopenAfterError() {
            setState(Camera.State.REOPENING)
            pause()
        }

        /**
         * Reopens the camera for errors that allow another attempt; otherwise closes it.
         */
        private fun handleOpenError(camera: CameraDevice, error: Int) {
            // In-use, too-many-cameras and device errors take the reopen path; any other code,
            // such as a disabled camera or a service error, is logged and the camera moves to
            // CLOSING.
            when (error) {
                CameraDevice.StateCallback.ERROR_CAMERA_IN_USE,
                CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE,
                CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> {
                    reopenAfterError()
                }
                else -> {
                    AppUtils.logError(
                        TAG,
                        "Error observed on open (or opening) camera device ${camera.id}: " +
                            errorName(error)
                    )
                    setState(Camera.State.CLOSING)
                    pause()
                }
            }
        }

        /**
         * Runs after each device close. The session and producer are torn down before the state
         * check, so a reopen starts from a fresh session.
         */
        override fun onClosed(camera: CameraDevice) {
            Log.d(TAG, "CameraDevice.onClosed(): ${camera.id}")

            captureSession.release()
            resetCaptureSession()
            imageProducer?.release()
            imageProducer = null

            when (getState()) {
                State.CLOSING -> setState(Camera.State.INITIALIZED)
                State.REOPENING -> {
                    setState(Camera.State.OPENING)
                    openCameraDevice()
                    return // only case that does not fall through afterwards.
                }
                State.RELEASING -> {
                    setState(Camera.State.RELEASED)
                    cameraThread.quitSafely()
                }
                else -> {
                    throw CameraInfoUnavailableException(
                        "Camera closed while in state: ${getState()}"
                    )
                }
            }

            cameraDevice = null
        }

        override fun onDisconnected(camera: CameraDevice) {
            Log.d(TAG, "CameraDevice.onDisconnected(): ${camera.id}")
            // A disconnect is handled as an in-use error: from OPENING or OPENED it closes the
            // device, and from REOPENING it goes through handleOpenError.
            captureSession.forceClose()
            onError(camera, CameraDevice.StateCallback.ERROR_CAMERA_IN_USE)
        }

        override fun onError(camera: CameraDevice, error: Int) {
            Log.e(
                TAG,
                "CameraDevice.onError(): ${camera.id} with error: ${errorName(error)}"
            )
            // From REOPENING the device is handed to handleOpenError without being closed here;
            // every other accepted state closes the device and clears the field below.
            resetCaptureSession()
            when (getState()) {
                State.OPENING -> setState(Camera.State.CLOSING)
                State.OPENED -> setState(Camera.State.CLOSING)
                State.REOPENING -> {
                    handleOpenError(camera, error)
                    return
                }
                // An error while already closing, or before any open, finishes directly as
                // INITIALIZED.
                State.INITIALIZED, State.CLOSING -> setState(Camera.State.INITIALIZED)
                State.RELEASING -> {
                    setState(Camera.State.RELEASED)
                    cameraThread.quitSafely()
                }
                else -> {
                    throw IllegalStateException("onError() should not be possible from state: " +
                        getState()
                    )
                }
            }
            camera.close()
            cameraDevice = null
        }

        /**
         * Stores the opened [CameraDevice] and opens a capture session, or closes the device if
         * the camera is closing or releasing.
         */
        override fun onOpened(camera: CameraDevice) {
            Log.d(TAG, "CameraDevice.onOpened(): ${camera.id}")

            when (getState()) {
                Camera.State.OPENING, Camera.State.REOPENING -> {
                    setState(Camera.State.OPENED)
                    cameraDevice = camera
                    // These are the same steps activate() takes, now with the device stored so
                    // openCaptureSession can use it.
                    applySessionConfig()
                    openCaptureSession()
                }
                Camera.State.CLOSING, Camera.State.RELEASING -> {
                    // A close or release requested while the device was opening lands here;
                    // closing the device leads to onClosed, which finishes that transition.
                    camera.close()
                    cameraDevice = null
                }
                else -> {
                    throw IllegalStateException("onOpened() should not be possible from state: "
                        + getState()
                    )
                }
            }
        }
    }

    companion object {

        private const val TAG = "Camera"
    }
}
