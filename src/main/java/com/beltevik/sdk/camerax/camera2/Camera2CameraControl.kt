/*
 * Turns camera control requests (torch, flash mode, crop, focal length, focus, exposure, white
 * balance, compensation and custom settings) into Camera2 request configs and passes them to
 * controlUpdateListener. Each state change writes a volatile field and then calls
 * updateSessionConfig, which rebuilds the repeating config from createBaseConfig. One-shot
 * triggers go through notifyCaptureRequests and are built on the same base, so they carry the
 * current state too. Focus and exposure register a CaptureResultListener with
 * CameraControlSessionCallback, which passes it every completed capture result until it reports
 * done. They also post a timeout runnable on the camera handler that cancels the operation.
 */
package com.beltevik.sdk.camerax.camera2

import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.ColorSpaceTransform
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.RggbChannelVector
import android.os.Handler
import android.util.Log

import androidx.annotation.VisibleForTesting

import com.beltevik.sdk.camerax.Dispatcher
import com.beltevik.sdk.camerax.EventListener
import com.beltevik.sdk.camerax.LifecycleController
import com.beltevik.sdk.camerax.camera.CameraControl
import com.beltevik.sdk.camerax.camera.Config
import com.beltevik.sdk.camerax.camera.FlashMode
import com.beltevik.sdk.camerax.camera.dispatchers.CameraDispatchers
import com.beltevik.sdk.camerax.events.CameraEvent
import com.beltevik.sdk.camerax.events.Event
import com.beltevik.sdk.camerax.internal.sdk.events.CameraControlEvent
import com.beltevik.sdk.camerax.launchSend
import com.beltevik.sdk.camerax.utils.identityTransform
import com.beltevik.sdk.camerax.utils.toArray
import com.beltevik.sdk.camerax.utils.zeroRegion

import java.util.HashSet

/**
 * Owns the control state for one camera. The builder passed in is changed in place (template,
 * capture callback, config) and rebuilt on every update. cameraInfo is taken but not kept.
 */
class Camera2CameraControl(cameraHandler: Handler,
                           private val controlUpdateListener: CameraControl.ControlUpdateListener,
                           private var sessionConfigBuilder: Camera2SessionConfig.Builder,
                           private val eventDispatcher: Dispatcher<Event>,
                           override val lifecycleController: LifecycleController,
                           cameraInfo: Camera2CameraInfo) :
    CameraControl, EventListener, LifecycleController.LifecycleKnower {

    private val handler = cameraHandler

    /**
     * These flags are volatile because they are read by runnables posted to handler and by
     * capture-result listeners, as well as by the callers that set them.
     */
    @Volatile
    private var torchEnabled = false

    @Volatile
    private var focusLocked = false

    @Volatile
    private var exposureLocked = false

    /**
     * null means no compensation was set, and createBaseConfig then writes 0.
     */
    @Volatile
    private var exposureCompensation: Int? = null

    /**
     * null leaves SCALER_CROP_REGION out of the request instead of writing a default. focalLength
     * below follows the same rule.
     */
    @Volatile
    private var cropRegion: Rect? = null

    @Volatile
    private var focalLength: Float? = null

    /**
     * When non-null, createBaseConfig turns AWB off and applies this transform and these gains by
     * hand. null keeps CONTROL_AWB_MODE_AUTO.
     */
    @Volatile
    private var whiteBalance: Pair<ColorSpaceTransform, RggbChannelVector>? = null

    /**
     * Holds the AF state from the previous result seen by the focus listener. A lock is reported
     * only if ACTIVE_SCAN was stored here from an earlier frame.
     */
    @Volatile
    internal var currentAfState = CaptureRequest.CONTROL_AF_STATE_INACTIVE

    /**
     * Holds the AE state from the previous result seen by the exposure listener. expose resets it
     * to INACTIVE before it registers a new listener.
     */
    @Volatile
    internal var currentAeState = CaptureRequest.CONTROL_AE_STATE_INACTIVE

    /**
     * Kept so that the next focus call, or the focus timeout, can unregister the earlier listener
     * before another one is added.
     */
    @Volatile
    internal var sessionListenerForFocus: CaptureResultListener? = null

    @Volatile
    internal var sessionListenerForExposure: CaptureResultListener? = null

    /**
     * Flash mode only affects the AE mode when the torch is off. Every assignment rebuilds the
     * repeating config.
     */
    @Volatile
    override var flashMode: FlashMode = FlashMode.OFF
        set(value) {
            field = value
            updateSessionConfig()
        }

    @Volatile
    internal var afRects = zeroRegion

    @Volatile
    private var aeRects = zeroRegion

    @Volatile
    private var awbRects = zeroRegion

    /**
     * Custom overrides from CameraControlEvent.Custom. createBaseConfig applies them last, so they
     * win over every built-in key.
     */
    private var camera2Config = Camera2Config()

    private val sessionCallback = CameraControlSessionCallback()

    /**
     * Property initializers run in textual order, so sessionCallback must be declared above this
     * block. The timeout runnables below are not ready yet, and updateSessionConfig does not touch
     * them.
     */
    init {
        sessionConfigBuilder.template = requestTemplate
        sessionConfigBuilder.cameraCaptureCallbacks.add(CaptureCallbackContainer
            .create(sessionCallback))
        updateSessionConfig()
    }

    /**
     * focus posts this with FOCUS_TIMEOUT. cancelFocus removes any pending copy of it, resets the
     * AF regions, sends a one-shot AF cancel and emits FocusUnlocked. FocusTimeout is sent only if
     * the last stored AF state was ACTIVE_SCAN.
     */
    private val focusTimeoutRunnable = object : Runnable {
        override fun run() {
            cancelFocus()
            sessionCallback.removeListener(sessionListenerForFocus)
            if (currentAfState == CaptureRequest.CONTROL_AF_STATE_ACTIVE_SCAN) {
                eventDispatcher.launchSend(CameraEvent.FocusTimeout(afRects))
            }
        }
    }

    /**
     * expose posts this with EXPOSURE_TIMEOUT. It cancels exposure the same way the focus timeout
     * cancels focus, and sends ExposureTimeout only while the stored AE state is SEARCHING.
     */
    private val exposureTimeoutRunnable = object : Runnable {
        override fun run() {
            cancelExposure()
            sessionCallback.removeListener(sessionListenerForExposure)
            if (currentAeState == CaptureRequest.CONTROL_AE_STATE_SEARCHING) {
                eventDispatcher.launchSend(CameraEvent.ExposureTimeout(aeRects))
            }
        }
    }

    /**
     * Builds a full request from the current fields on every call, so each repeating or one-shot
     * request carries the whole state. Example: with torch on and flashMode ON, the result is
     * FLASH_MODE_TORCH with AE_MODE_ON, because the torch branch ignores flashMode. With torch off
     * and flashMode AUTO, the result is FLASH_MODE_OFF with AE_MODE_ON_AUTO_FLASH.
     */
    private fun createBaseConfig(): Config = Camera2Config().apply {
        put(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
        // The base config keeps the AF trigger IDLE. Only one-shot requests override it with START
        // or CANCEL, so the repeating request never re-triggers AF.
        put(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
        // While focus is locked, AUTO mode holds the lens where the AF trigger left it. Otherwise
        // AF runs as continuous video.
        put(CaptureRequest.CONTROL_AF_MODE,
        	if (focusLocked) CaptureRequest.CONTROL_AF_MODE_AUTO
            else CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)

        val aeMode = when (torchEnabled) {
            true -> {
                put(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH)
                CameraMetadata.CONTROL_AE_MODE_ON
            }
            false -> {
                put(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF)
                when (flashMode) {
                    FlashMode.AUTO -> CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH
                    FlashMode.ON -> CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                    FlashMode.OFF -> CameraMetadata.CONTROL_AE_MODE_ON
                }
            }
        }
        put(CaptureRequest.CONTROL_AE_MODE, aeMode)

        // When true, the repeating request holds the exposure that the exposure listener saw
        // converge or lock.
        put(CaptureRequest.CONTROL_AE_LOCK, exposureLocked)
        put(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO)
        put(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation ?: 0)
        put(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO)
        put(CaptureRequest.CONTROL_AF_REGIONS, afRects.toArray())
        put(CaptureRequest.CONTROL_AE_REGIONS, aeRects.toArray())
        put(CaptureRequest.CONTROL_AWB_REGIONS, awbRects.toArray())
        cropRegion?.let { put(CaptureRequest.SCALER_CROP_REGION, it) }
        focalLength?.let { put(CaptureRequest.LENS_FOCAL_LENGTH, it) }
        // This overrides the AWB_MODE_AUTO put above, because the manual transform and gains are
        // used only while AWB is off.
        whiteBalance?.let {
            put(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF)
            put(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX)
            put(CaptureRequest.COLOR_CORRECTION_TRANSFORM, it.first ?: identityTransform)
            put(CaptureRequest.COLOR_CORRECTION_GAINS, it.second)
        }

        // Applied last so that custom keys replace any value set above.
        apply(camera2Config)
    }

    private fun mergeWithBaseConfig(config: Config): Config =
        createBaseConfig().apply(config)

    private fun mergeWithBaseConfigs(configs: List<Config>) =
        configs.onEach { mergeWithBaseConfig(it) }

    private inline val requestTemplate get() = CameraDevice.TEMPLATE_PREVIEW

    /**
     * Sends a single request that cancels the AF trigger and/or the AE precapture trigger. If both
     * flags are false, it sends the plain base config once.
     */
    override fun cancelAfAeTrigger(cancelAfTrigger: Boolean,
                                   cancelAePrecaptureTrigger: Boolean) {
        val config = createBaseConfig().apply {
            if (cancelAfTrigger) {
                put(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
            }
            if (cancelAePrecaptureTrigger) {
                put(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL)
            }
        }
        notifyCaptureRequests(listOf(config))
    }

    @VisibleForTesting
    internal fun cancelExposure() {
        handler.removeCallbacks(exposureTimeoutRunnable)
        aeRects = zeroRegion
        awbRects = zeroRegion

        val config = createBaseConfig().apply {
            put(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL)
        }

        notifyCaptureRequests(listOf(config))

        exposureLocked = false
        updateSessionConfig()
        eventDispatcher.launchSend(CameraEvent.ExposureUnlocked(aeRects))
    }

    @VisibleForTesting
    internal fun cancelFocus() {
        handler.removeCallbacks(focusTimeoutRunnable)
        afRects = zeroRegion

        val config = createBaseConfig().apply {
            put(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
        }

        notifyCaptureRequests(listOf(config))

        focusLocked = false
        updateSessionConfig()
        eventDispatcher.launchSend(CameraEvent.FocusUnlocked(afRects))
    }

    override fun enableTorch(torch: Boolean) {
        torchEnabled = torch
        updateSessionConfig()
    }

    override val isTorchOn: Boolean get() = torchEnabled

    /**
     * Order: drop the earlier listener, store the new regions (AWB uses the same rectangles),
     * clear the lock, register a listener that watches AE state, push the repeating config,
     * trigger precapture, then restart the timeout.
     */
    override fun expose(rectangles: List<MeteringRectangle>) {
        sessionCallback.removeListener(sessionListenerForExposure)
        aeRects = rectangles
        awbRects = rectangles

        Log.d(TAG, "Setting new AE rectangle: $aeRects")

        // If AE was locked, precapture is delayed until the unlocked AE reports CONVERGED;
        // otherwise it fires at the end of this method. This is a var so the listener can clear it
        // after the delayed trigger.
        var requiresUnlock = currentAeState == CaptureRequest.CONTROL_AE_STATE_LOCKED
        currentAeState = CaptureRequest.CONTROL_AE_STATE_INACTIVE
        exposureLocked = false

        object : CaptureResultListener {
            override fun onCaptureResult(captureResult: TotalCaptureResult): Boolean {
                val aeState = captureResult.get(CaptureResult.CONTROL_AE_STATE)
                aeState ?: return false

                val converged = aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED

                // Example: AE was LOCKED, and the first result reads CONVERGED. The flag is
                // cleared, precapture starts, and the listener stays registered. A later CONVERGED
                // then emits ExposureConverged.
                if (requiresUnlock && converged) {
                    requiresUnlock = false
                    triggerAePrecapture()
                    return false
                }

                // CONVERGED ends the listener at once. LOCKED ends it only if SEARCHING or
                // PRECAPTURE was stored from an earlier result.
                if (listOf(
                        CaptureRequest.CONTROL_AE_STATE_SEARCHING,
                        CaptureRequest.CONTROL_AE_STATE_PRECAPTURE
                    ).contains(currentAeState) || converged) {
                    if (converged) {
                        handler.removeCallbacks(exposureTimeoutRunnable)
                        eventDispatcher.launchSend(CameraEvent
                            .ExposureConverged(aeRects,
                                Camera2TotalCaptureResult(captureResult)))
                        // Locks AE in the repeating request so the converged exposure holds.
                        // Returning true removes this listener.
                        exposureLocked = true
                        updateSessionConfig()
                        return true
                    } else if (aeState == CaptureRequest.CONTROL_AE_STATE_LOCKED) {
                        handler.removeCallbacks(exposureTimeoutRunnable)
                        exposureLocked = true
                        eventDispatcher.launchSend(CameraEvent
                            .ExposureLocked(aeRects,
                                Camera2TotalCaptureResult(captureResult)))
                        return true
                    }
                }

                if (currentAeState != aeState) {
                    currentAeState = aeState
                }

                // false keeps the listener registered for the next frame.
                return false
            }
        }.also {
            sessionListenerForExposure = it
            sessionCallback.addListener(it)
        }

        updateSessionConfig()

        if (!requiresUnlock) triggerAePrecapture()

        // The remove-then-post pair restarts the 5 s window on repeated calls instead of stacking
        // runnables.
        handler.removeCallbacks(exposureTimeoutRunnable)
        handler.postDelayed(exposureTimeoutRunnable, EXPOSURE_TIMEOUT)
    }

    override fun focus(rectangles: List<MeteringRectangle>) {
        sessionCallback.removeListener(sessionListenerForFocus)
        afRects = rectangles

        Log.d(TAG, "Setting new AF rectangle: $afRects")

        currentAfState = CaptureRequest.CONTROL_AF_STATE_INACTIVE
        // Set before the trigger, so the repeating request already uses AF_MODE_AUTO when
        // AF_TRIGGER_START is sent.
        focusLocked = true

        object : CaptureResultListener {
            override fun onCaptureResult(captureResult: TotalCaptureResult): Boolean {
                val afState = captureResult.get(CaptureResult.CONTROL_AF_STATE)
                afState ?: return false

                // Example: results INACTIVE, ACTIVE_SCAN, FOCUSED_LOCKED. The second result stores
                // ACTIVE_SCAN, and the third emits FocusLocked and removes the listener.
                // FOCUSED_LOCKED without an ACTIVE_SCAN before it only updates the stored state.
                if (currentAfState == CaptureRequest.CONTROL_AF_STATE_ACTIVE_SCAN) {
                    if (afState == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                        handler.removeCallbacks(focusTimeoutRunnable)
                        eventDispatcher.launchSend(CameraEvent
                            .FocusLocked(afRects,
                                Camera2TotalCaptureResult(captureResult)))
                        return true
                    } else if (afState == CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                        handler.removeCallbacks(focusTimeoutRunnable)
                        eventDispatcher.launchSend(CameraEvent
                            .FocusUnableToLock(afRects,
                                Camera2TotalCaptureResult(captureResult)))
                        return true
                    }
                }

                if (currentAfState != afState) {
                    currentAfState = afState
                }

                return false
            }
        }.also {
            sessionListenerForFocus = it
            sessionCallback.addListener(it)
        }

        updateSessionConfig()

        triggerAf()
        handler.removeCallbacks(focusTimeoutRunnable)
        handler.postDelayed(focusTimeoutRunnable, FOCUS_TIMEOUT)
    }

    override val isFocusLocked: Boolean get() = focusLocked

    /**
     * Focus and Expose events must carry a non-null rectangle list, because they are unwrapped
     * with !!.
     */
    override fun onEvent(event: Event) {
        when (event) {
            is CameraControlEvent.Flash -> enableTorch(event.enabled)
            is CameraControlEvent.Crop -> setCropRegion(event.crop)
            is CameraControlEvent.Zoom -> setFocalLength(event.focalLength)
            is CameraControlEvent.Focus -> focus(event.focus!!)
            is CameraControlEvent.CancelFocus -> cancelFocus()
            is CameraControlEvent.Expose -> expose(event.expose!!)
            is CameraControlEvent.CancelExpose -> cancelExposure()
            is CameraControlEvent.WhiteBalance -> whiteBalance(event.wb, event.point)
            is CameraControlEvent.Compensation -> {
                exposureCompensation = event.compensation
                updateSessionConfig()
            }
            is CameraControlEvent.Custom -> {
                // Single configs go out as one-shot requests. camera2Config is cleared on every
                // Custom event, but the repeating request is rebuilt only when customConfig is
                // present.
                if (event.singleConfig.isNotEmpty()) {
                    notifyCaptureRequests(mergeWithBaseConfigs(event.singleConfig))
                }

                camera2Config.clear()
                event.customConfig?.let {
                    camera2Config.apply(it)
                    updateSessionConfig()
                }
            }
            is CameraControlEvent.Repeating -> {
                // Single configs are sent once. The repeating list goes to a separate listener
                // callback instead of through sessionConfigBuilder.
                event.apply {
                    if (singleConfig.isNotEmpty()) {
                        notifyCaptureRequests(mergeWithBaseConfigs(singleConfig))
                    }
                    controlUpdateListener.onCameraControlRepeatingUpdateSessionConfig(mergeWithBaseConfigs(repeatingCustomConfig))
                }
            }
        }
    }

    override fun setCropRegion(crop: Rect?) {
        cropRegion = crop
        updateSessionConfig()
    }

    override fun setFocalLength(focalLength: Float?) {
        this.focalLength = focalLength
        updateSessionConfig()
    }

    /**
     * One-shot precapture start on top of the current base, so regions and AE lock state come
     * along with the trigger.
     */
    override fun triggerAePrecapture() {
        val config = createBaseConfig().apply {
            put(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
        }
        notifyCaptureRequests(listOf(config))
    }

    /**
     * One-shot AF start. focus calls it only after updateSessionConfig has switched the repeating
     * request to AF_MODE_AUTO.
     */
    override fun triggerAf() {
        val config = createBaseConfig().apply {
            put(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
        }
        notifyCaptureRequests(listOf(config))
    }

    @VisibleForTesting
    internal fun updateSessionConfig() {
        sessionConfigBuilder.config = createBaseConfig()
        launch(CameraDispatchers.camera) {
            controlUpdateListener.onCameraControlUpdateSessionConfig(sessionConfigBuilder.build())
        }
    }

    /**
     * Passing null restores automatic white balance. WhiteBalanceSet is emitted only when a point
     * is given.
     */
    override fun whiteBalance(adjustedWhiteBalance: Pair<ColorSpaceTransform, RggbChannelVector>?,
                              point: PointF?) {
        whiteBalance = adjustedWhiteBalance
        updateSessionConfig()
        point?.let { eventDispatcher.launchSend(CameraEvent.WhiteBalanceSet(it)) }
    }

    @VisibleForTesting
    internal fun notifyCaptureRequests(configs: List<Config>) {
        launch(CameraDispatchers.camera) {
            controlUpdateListener.onCameraControlCaptureRequests(configs)
        }
    }

    @VisibleForTesting
    interface CaptureResultListener {
        /**
         * Called when a complete [TotalCaptureResult] becomes available.
         *
         * @return True if the CaptureResult is complete and this listener can be removed.
         */
        fun onCaptureResult(captureResult: TotalCaptureResult): Boolean
    }

    /**
     * Registered once in init as the session's capture callback. It passes each completed result
     * to the current listeners and removes those that report they are done.
     */
    class CameraControlSessionCallback : CameraCaptureSession.CaptureCallback() {
        private val listeners = HashSet<CaptureResultListener>()

        fun addListener(listener: CaptureResultListener) {
            synchronized(listeners) {
                listeners.add(listener)
            }
        }

        fun removeListener(listener: CaptureResultListener?) {
            listener ?: return
            synchronized(listeners) {
                listeners.remove(listener)
            }
        }

        override fun onCaptureCompleted(session: CameraCaptureSession,
                                        request: CaptureRequest,
                                        result: TotalCaptureResult) {
            val listenersCopy: HashSet<CaptureResultListener>

            // Copies the set under the lock and calls listeners outside it. A listener can then
            // add or remove listeners while the copy is being iterated.
            synchronized(listeners) {
                if (listeners.isEmpty()) return
                listenersCopy = HashSet(listeners)
            }

            val removeListeners = arrayListOf<CaptureResultListener>()
            for (listener in listenersCopy) {
                if (listener.onCaptureResult(result)) {
                    removeListeners.add(listener)
                }
            }

            // Removes only the listeners that returned true. A listener removed elsewhere in the
            // meantime is not affected.
            if (removeListeners.isNotEmpty()) {
                synchronized(listeners) {
                    listeners.removeAll(removeListeners)
                }
            }
        }
    }

    companion object {
        const val TAG = "Camera2CameraControl"

        /**
         * Time in milliseconds from a focus or expose call until its timeout runnable cancels the
         * operation.
         */
        @VisibleForTesting
        val FOCUS_TIMEOUT = 5000L

        @VisibleForTesting
        val EXPOSURE_TIMEOUT = 5000L
    }
}
