/*
 * Wraps one camera2 capture session behind a single lock. open asks the device to create a
 * session. The state callback, run on the camera handler, moves OPENING to OPENED and then sends
 * the repeating request and any burst queued in the meantime. Capture configs wait in
 * captureConfigs until the session is open; they are then sent as one burst and cleared. Each
 * public method and callback takes the lock before it touches the state, session, device or queue,
 * so the private issue methods expect the lock to be held already. Each completed result goes to
 * the event dispatcher.
 */
package com.beltevik.sdk.camerax.camera2

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.Handler
import android.util.Log
import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.EventListener
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.CameraCaptureCallbacks
import com.beltevik.sdk.camerax.camera.Config
import com.beltevik.sdk.camerax.camera.SessionConfig
import com.beltevik.sdk.camerax.events.CameraEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.events.from
import com.beltevik.sdk.camerax.internal.sdk.events.CaptureResultEvent
import java.util.concurrent.Executor

/**
 * One [CameraCaptureSession] of a [Camera2]: opened with a session config on a device, it runs
 * the repeating request built from that config, posts each result as a [CaptureResultEvent] and
 * issues single capture requests. A closed session is not opened again; [Camera2] makes a new one.
 */
class Camera2CaptureSession(
    private val cameraHandler: Handler,
    private val eventDispatcher: Dispatcher<Event>,
    private val lifecycleController: LifecycleController
) : EventListener {

    enum class State { UNINITIALIZED, INITIALIZED, OPENING, OPENED, CLOSED, RELEASING, RELEASED }

    private val lock = Any()
    /**
     * Starts at INITIALIZED, the only state open accepts, so one object can open a session only
     * once.
     */
    private var state = State.INITIALIZED
    private var sessionConfig: SessionConfig? = null
    /**
     * Set only by onConfigured. It is cleared by forceClose, release, notifyCameraDeviceClose or
     * onClosed. While it is null, no request can be sent.
     */
    private var session: CameraCaptureSession? = null
    private var device: CameraDevice? = null
    /**
     * Pending one-off configs. The queue is emptied after each burst attempt, whether that attempt
     * works or not.
     */
    private val captureConfigs = mutableListOf<Config>()

    fun getState(): State = synchronized(lock) { state }

    fun getSessionConfig(): SessionConfig? = synchronized(lock) { sessionConfig }

    /** The capture configs not yet issued. */
    fun getCaptureConfigs(): List<Config> = synchronized(lock) { captureConfigs.toList() }

    /** Sets the config; an open session restarts its repeating request with it. */
    fun setSessionConfig(config: SessionConfig) {
        synchronized(lock) {
            // The config is stored in any state. In OPENED the new repeating request is sent at
            // once. Otherwise it waits for onConfigured, or open replaces it with its own config.
            sessionConfig = config
            if (state == State.OPENED) issueRepeatingCaptureRequests()
        }
    }

    /** Opens the capture session on the device with the config's outputs. */
    @Throws(CameraAccessException::class)
    fun open(config: SessionConfig, cameraDevice: CameraDevice) {
        synchronized(lock) {
            // Only INITIALIZED goes on. CLOSED and RELEASED return here, so a closed object cannot
            // reopen.
            if (state != State.INITIALIZED) {
                Log.d(TAG, "open() not possible in state $state")
                return
            }
            // Config and device are kept even when the check below finds no outputs. State then
            // stays INITIALIZED, so open may be called again.
            sessionConfig = config
            device = cameraDevice
            // Counts only Camera2OutputConfig entries that are active and have at least one
            // surface. Each entry may expand to several OutputConfigurations.
            val outputs = config.outputConfigs.filterIsInstance<Camera2OutputConfig>()
                .filter { it.active && it.surfaces.isNotEmpty() }
                .flatMap { it.asOutputConfiguration() }
            if (outputs.isEmpty()) {
                Log.d(TAG, "No outputs to open a session with")
                return
            }
            // OPENING is set before the request, so onConfigured, which runs later on the handler,
            // can tell whether a close or release came in between.
            state = State.OPENING
            val callbacks = ArrayList<CameraCaptureSession.StateCallback>()
            // This object's own callback is placed first in the list, ahead of the config's state
            // callbacks.
            callbacks.add(StateCallback())
            callbacks.addAll(config.sessionStateCallbacks)
            val callback = callbacks.createComboCallback()
            // The executor posts to the camera handler, so session state callbacks run on the same
            // handler as the capture callbacks passed with each request.
            val executor = Executor { cameraHandler.post(it) }
            // This may throw CameraAccessException; state has already moved to OPENING when it
            // does.
            cameraDevice.createCaptureSession(
                SessionConfiguration(SessionConfiguration.SESSION_REGULAR, ArrayList<OutputConfiguration>(outputs), executor, callback)
            )
        }
    }

    /** Issues the repeating request of the current config with the given configs applied. */
    fun issueRepeatingCaptureRequests(configs: List<Config>) {
        synchronized(lock) {
            // With no stored config, the given configs are dropped.
            val current = sessionConfig ?: return
            configs.forEach { current.config.apply(it) }
            // Without an open session this returns quietly; onConfigured sends the repeating
            // request later.
            issueRepeatingCaptureRequests()
        }
    }

    /**
     * Callers hold the lock. The request is rebuilt from the current config on each call, so each
     * call replaces the repeating request. A null builder sends nothing, and any exception is only
     * logged.
     */
    private fun issueRepeatingCaptureRequests() {
        val current = sessionConfig ?: return
        val captureSession = session ?: return
        try {
            val builder = current.buildCaptureRequest(device) ?: return
            captureSession.setRepeatingRequest(builder.build(), repeatingCallback(current), cameraHandler)
        } catch (e: Exception) {
            Log.e(TAG, "Unable to issue the repeating request", e)
        }
    }

    /**
     * A fresh ResultPoster comes first. After it come the config's camera callbacks, if there are
     * any, combined into one and converted to a camera2 callback.
     */
    private fun repeatingCallback(config: SessionConfig): CameraCaptureSession.CaptureCallback {
        val callbacks = ArrayList<CameraCaptureSession.CaptureCallback>()
        callbacks.add(ResultPoster())
        if (config.cameraCaptureCallbacks.isNotEmpty()) {
            callbacks.add(
                CaptureCallbackConverter.toCaptureCallback(
                    CameraCaptureCallbacks.ComboCameraCaptureCallback(config.cameraCaptureCallbacks.toList())
                )
            )
        }
        return Camera2CaptureCallbacks.createComboCallback(callbacks)
    }

    /** Issues single capture requests; until the session is open they wait. */
    fun issueCaptureRequests(configs: List<Config>) {
        synchronized(lock) {
            captureConfigs.addAll(configs)
            if (state == State.OPENED) issueBurstCaptureRequest()
        }
    }

    /**
     * Callers hold the lock. A config whose request cannot be built is skipped but still cleared.
     * The whole queue is also cleared when building or sending throws.
     */
    private fun issueBurstCaptureRequest() {
        val current = sessionConfig ?: return
        val captureSession = session ?: return
        if (captureConfigs.isEmpty()) return
        try {
            val burst = CameraBurstCaptureCallback()
            val requests = ArrayList<CaptureRequest>()
            for (config in captureConfigs) {
                val request = current.buildCaptureRequest(device, config)?.build() ?: continue
                // Registers the config's callback, which may be null, under the request built from
                // that config.
                burst.addCallback(request, config.callback)
                requests.add(request)
            }
            if (requests.isNotEmpty()) {
                captureSession.captureBurst(requests, burst, cameraHandler)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unable to issue the capture request", e)
        }
        captureConfigs.clear()
    }

    /** Closes the session; the device stays open. */
    fun close() {
        synchronized(lock) {
            // In OPENED, the repeating request is stopped first; a failure there is only logged,
            // so the session is still closed. Earlier states simply become CLOSED, and later
            // states are left alone.
            when (state) {
                State.OPENED -> {
                    try {
                        session?.stopRepeating()
                    } catch (e: Exception) {
                        Log.d(TAG, "stopRepeating failed: ${e.message}")
                    }
                    session?.close()
                    state = State.CLOSED
                }
                // If creation is still in flight, onConfigured later sees CLOSED and closes the
                // new session at once.
                State.OPENING, State.INITIALIZED, State.UNINITIALIZED -> state = State.CLOSED
                else -> {}
            }
        }
    }

    /** Closes the session at once (the device is gone). */
    fun forceClose() {
        // Drops the session reference without calling close on it. Unlike release, this keeps the
        // device reference.
        synchronized(lock) {
            session = null
            state = State.CLOSED
        }
    }

    /** Releases the session for good. */
    fun release() {
        synchronized(lock) {
            // Only an open session is closed here. While OPENING, no session is stored yet, and a
            // later onConfigured finds RELEASED and closes it.
            if (state == State.OPENED) {
                session?.close()
            }
            session = null
            device = null
            // RELEASED is final: open refuses it, and onClosed does not overwrite it.
            state = State.RELEASED
        }
    }

    /** The device is being closed: abort what is in flight. */
    fun notifyCameraDeviceClose() {
        synchronized(lock) {
            try {
                // abortCaptures discards queued and in-flight requests. A failure is logged, and
                // the session is dropped anyway.
                session?.abortCaptures()
            } catch (e: Exception) {
                Log.d(TAG, "abortCaptures failed: ${e.message}")
            }
            session = null
            state = State.CLOSED
        }
    }

    /**
     * Events from the dispatcher are ignored.
     */
    override fun onEvent(event: Event) {}

    private inner class StateCallback : CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) {
            synchronized(lock) {
                // A close or release that arrived while opening leaves a state other than OPENING;
                // the new session is then closed and not kept.
                if (state != State.OPENING) {
                    session.close()
                    return
                }
                this@Camera2CaptureSession.session = session
                state = State.OPENED
                // The repeating request goes first, then any queued burst, and both use the
                // session stored just above.
                issueRepeatingCaptureRequests()
                issueBurstCaptureRequest()
                // CameraReady is sent only after both requests have been issued, with this class
                // as its source.
                eventDispatcher.sendEvent(CameraEvent.CameraReady.from(this@Camera2CaptureSession::class.java))
            }
        }

        override fun onConfigureFailed(session: CameraCaptureSession) {
            Log.e(TAG, "Session configuration failed")
            // After a failed configure no session is stored. CLOSED makes open refuse further
            // calls, and the queued configs are not cleared.
            synchronized(lock) { state = State.CLOSED }
        }

        override fun onClosed(session: CameraCaptureSession) {
            synchronized(lock) {
                // Clears the field only if it still holds this session. RELEASED is kept, so a
                // late close after release does not move the state back to CLOSED.
                if (this@Camera2CaptureSession.session == session) this@Camera2CaptureSession.session = null
                if (state != State.RELEASED) state = State.CLOSED
            }
        }
    }

    /** Sends each completed result to the dispatcher, where frames are matched with results. */
    private inner class ResultPoster : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            // Each completed result is wrapped with its request and sent to the dispatcher as a
            // CaptureResultEvent from this class. This runs on the camera handler passed with the
            // repeating request.
            eventDispatcher.sendEvent(CaptureResultEvent(Camera2TotalCaptureResult(result, request)).from(this@Camera2CaptureSession::class.java))
        }
    }

    companion object {
        private const val TAG = "Camera2CaptureSession"
    }
}
