/*
 * Drives focus and exposure metering on a camera2 capture session, turning tap points into tagged
 * capture requests and following the results until auto-focus and auto-exposure lock. setFocus2
 * and setExposure2 build requests on the shared requestBuilder with a fresh requestTag.
 * ConfCaptureCallback feeds completed results back into handleAfResult and handleAeResult, which
 * react only to results whose request carries that tag. Lock state changes are forwarded only when
 * they differ from the last one, and are posted to the main thread as notifier runnables for
 * cameraCallback. startRecording applies the final focus trigger and exposure lock, submits the
 * repeating request and sets started, after which further focus and exposure requests are ignored.
 */
package app.camera.capture;

import android.annotation.SuppressLint;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.util.Pair;
import android.util.Range;

import app.camera2.CaptureCallback;
import app.camera2.RecorderCallback;
import app.device.DeviceCapabilities;
import app.device.quirks.SamsungQuirks;
import app.executor.AppExecutors;
import app.util.AppUtils;

public class CameraConfHandler {
    private static final String TAG = "CameraConfHandler";


    /**
     * When true, applyAeMetering leaves the white-balance mode untouched.
     */
    public boolean wbLocked;
    /**
     * Handler on which setRepeating and captureOnce deliver capture callbacks; startRecording and
     * updateSession replace it.
     */
    public Handler handler;

    public Range<Integer> fpsRange;    // target fps range to be used in the next capture request.
    public CaptureRequest.Builder requestBuilder; // the builder used to build capture-requests.
    public CameraCaptureSession session;   // the current session, which can be updated while camera is open.
    public CameraProfile capabilities;     // the current capabilities
    public CameraCharacteristics characteristics;

    public CaptureCallback exposureController;
    public RecorderCallback cameraCallback;

    /**
     * Guards only resultCallback, which ConfCaptureCallback reads under the same monitor; the
     * other state is guarded by this.
     */
    public final Object lock = new Object();
    public ResultCallback resultCallback;

    // The point of the last exposure request; focus is set there again when a retry is pending.
    public Pair<Float, Float> meteringPoint =  new Pair<>(0.5f, 0.5f);

    // A flag indicating whether the auto-exposure algorithm has stabilized or not.
    public boolean aeConverged;
    // A flag indicating that the exposure related settings should be applied.
    public boolean exposureRequested;
    // A flag indicating that the autofocus-related settings should be applied.
    public boolean afRequested;
    // A flag indicating whether the autofocus request should trigger
    // an auto-focus lock cycle or not (focus lock is performed when recording).
    public boolean afTriggerPending;
    // Set once recording has started; later focus and exposure requests are ignored.
    public boolean started;
    /**
     * When true at AE lock, handleAeResult re-runs setFocus2 at meteringPoint instead of
     * refreshRequest; when true at AF lock, handleAfResult calls refreshRequest. setFocus2 and
     * setExposure2 clear it.
     */
    public boolean focusRetry;

    /**
     * Most recent completed result, written by ConfCaptureCallback for each completed capture.
     */
    public TotalCaptureResult lastResult;
    /**
     * Last AF and AE states passed on to cameraCallback; null means the next state is always
     * forwarded, and each new focus or exposure request resets its own one to null.
     */
    public Integer lastAfState;
    public Integer lastAeState;

    /**
     * Tag of the current focus or exposure request; since setTag stays on the builder, the
     * repeating requests that follow carry it too, so their results also pass the tag check.
     */
    public String requestTag;
    public CameraCaptureSession.CaptureCallback captureCallback;

    public CameraConfHandler() {
        new Pair<>(0.5f, 0.5f);
        // Starts true so that startRecording sends an AF trigger unless a focus lock has already
        // completed.
        afTriggerPending = true;
        aeConverged = false;
        exposureRequested = false;
        afRequested = false;

        focusRetry = false;

        lastAfState = null;
        lastAeState = null;

        requestTag = "";
        // Each request this class submits reports back through this callback, which routes results
        // to handleAfResult and handleAeResult.
        captureCallback = new ConfCaptureCallback(this);
    }

    /**
     * Returns false and logs when requestBuilder is null, so the public entry points return
     * without touching the session.
     */
    public final boolean hasRequestBuilder() {
        if (requestBuilder == null) {
            AppUtils.logWarning(TAG, "captureRequestBuilder was not yet provided.");
            return false;
        }
        return true;
    }

    public interface ResultCallback {
        void onResult(CaptureResult result);
    }

    public void startRecording(CameraCaptureSession session, Handler handler) throws CameraAccessException {
        if (!hasRequestBuilder()) {
            AppUtils.logError(TAG, "The relevant recording parameters were not set as we are in an invalid state.");
            return;
        }
        // The session and handler are stored before anything is submitted, so the later
        // setRepeating and any resubmits driven by results use them.
        this.session = session;
        this.handler = handler;
        synchronized (this) {
            // If no focus lock has completed yet, the repeating request itself carries
            // TRIGGER_START; otherwise the trigger is set to IDLE and that builder is also sent
            // once as a single capture.
            if (afTriggerPending) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            } else {
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                captureOnce(session, requestBuilder, captureCallback);
            }
            // The controller receives true plus whether AE has converged; when it has, AE_LOCK is
            // also set so exposure stays fixed in the recording request.
            if (exposureController != null)
                exposureController.applyRequestWithFlags(requestBuilder, true, aeConverged);
            if (aeConverged) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
            }
        }
        // started is set only after the repeating request is submitted, and stays false when the
        // builder is missing. From then on ConfCaptureCallback skips AF and AE handling and
        // setFocus2 and setExposure2 return at once.
        setRepeating(session, requestBuilder, captureCallback);
        started = true;
    }

    /**
     * Starts a tap-to-focus cycle at the given point. TRIGGER_START goes out in one capture and
     * the repeating request then goes back to IDLE, so focus is triggered once; afRequested is set
     * last, enabling handleAfResult for results tagged with the new requestTag.
     */
    @SuppressLint("RestrictedApi")
    public synchronized void setFocus2(final float focalPointX, final float focalPointY) {
        if (started) {
            return;
        }
        if (!hasRequestBuilder()) {
            return;
        }
        // A timestamped tag makes results from earlier focus or exposure requests fail the tag
        // check.
        requestTag = "focus_" + System.currentTimeMillis();
        focusRetry = false;
        // Clearing lastAfState makes the first AF state of this request always reach
        // cameraCallback.
        lastAfState = null;
        new Pair<>(focalPointX, focalPointY);
        final String message = "setFocus()  ... at  x, y [" + focalPointX + ", " + focalPointY + "]";
        if (requestBuilder != null) {
            applyDefaults();

            // On the Galaxy S8 device profile, a one-shot CANCEL capture is sent before the new
            // trigger.
            if (SamsungQuirks.galaxyS8.equals(DeviceCapabilities.getInstance().profile)) {
                requestBuilder.set(
                        CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                captureRequest(requestBuilder);
            }
            applyAfMetering(focalPointX, focalPointY);
            requestBuilder.setTag(requestTag);
            // This single capture carries the TRIGGER_START set by applyAfMetering.
            captureRequest(requestBuilder);
            // make CONTROL_AF_TRIGGER_IDLE for repeating requests.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            repeatRequest(requestBuilder);
        }
        afRequested = true;
    }

    /**
     * Submits the builder as the repeating request and returns the session's request ID, or 0 when
     * session is null or submission throws; errors are logged, not rethrown. Callbacks run on the
     * handler field, not on a parameter.
     */
    public final synchronized int setRepeating(CameraCaptureSession session, CaptureRequest.Builder requestBuilder,
                                          CameraCaptureSession.CaptureCallback captureCallback) {
        int requestID = 0;
        if (session != null) {
            try {
                requestID = session.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
            } catch (CameraAccessException e) {
                AppUtils.logError(TAG, "Couldn't access the camera: " + session, e);
            } catch (Exception e) {
                AppUtils.logError(TAG, "The provided session was already closed: " + session);
            }
        }
        return requestID;
    }

    /**
     * Re-submits the repeating request only when exposureController reports that applying its
     * settings changed the builder; does nothing without a controller.
     */
    public synchronized void refreshRequest() {
        boolean isChanged = false;
        synchronized (this) {
            if (exposureController != null) {
                isChanged = exposureController.applyRequestWithFlags(requestBuilder, false, true);
            }
        }
        if (isChanged) {
            setRepeating(session, requestBuilder, captureCallback);
        }
    }

    /**
     * Sets AE regions, unlocks AE and enables auto white balance for a new metering point.
     * characteristics, requestBuilder, exposureController and capabilities must already be set, as
     * they are used without null checks.
     */
    public final void applyAeMetering(float focalPointX, float focalPointY) {
        synchronized (this) {
            Integer maxAe = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
            // The region is set only when the camera reports at least one AE region; a null or
            // zero maximum skips it, but AE is still unlocked below.
            if (maxAe != null && maxAe > 0) {
                MeteringRectangle rect = AppUtils.toMeteringRectangle(characteristics, focalPointX, focalPointY);
                requestBuilder.set(
                        CaptureRequest.CONTROL_AE_REGIONS,
                        new MeteringRectangle[]{rect});
            }

            // Unlock auto-exposure so it can converge on the new region; it is locked
            // again once the result reports that it has converged.
            requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);

            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureController.getSensorOrientation());


            // Auto white balance is turned on only when supported and not locked through wbLocked.
            if (capabilities.hasAutoWhiteBalance && !wbLocked) {
                requestBuilder.set(
                        CaptureRequest.CONTROL_AWB_MODE,
                        CaptureRequest.CONTROL_AWB_MODE_AUTO
                );
            }
        }
    }

    /**
     * Chooses AUTO focus mode, or MACRO when only that is available, and sets the AF region and
     * TRIGGER_START at the point; the region and trigger are left unset when the camera has
     * neither mode.
     */
    public final void applyAfMetering(float focalPointX, float focalPointY) {
        synchronized (this) {
            Integer maxAf = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            final String message = "Camera Id : maxAF = " + characteristics.get(CameraCharacteristics.LENS_FACING) + " : " + maxAf;
            // A null maximum counts as supported; only a maximum of 0 reports focus as
            // unsupported. For example maxAf 1 with hasAutoFocus gives AF_MODE_AUTO plus the
            // region and trigger.
            if (maxAf == null || maxAf > 0) {
                if (capabilities.hasAutoFocus) {
                    AppUtils.logWarning("autofocus", "Camera does support CONTROL_AF_MODE_AUTO");
                    requestBuilder.set(
                            CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_AUTO);
                } else if (capabilities.hasMacroFocus) {
                    AppUtils.logWarning("autofocus", "Camera only supports CONTROL_AF_MODE_MACRO");
                    requestBuilder.set(
                            CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_MACRO);
                } else {
                    AppUtils.logWarning("autofocus", "Not supported");
                }

                if (capabilities.hasAutoFocus || capabilities.hasMacroFocus) {
                   MeteringRectangle rect = AppUtils.toMeteringRectangle(characteristics,focalPointX,focalPointY);
                   requestBuilder.set(
                            CaptureRequest.CONTROL_AF_REGIONS,
                            new MeteringRectangle[]{rect});
                    requestBuilder.set(
                            CaptureRequest.CONTROL_AF_TRIGGER,
                            CaptureRequest.CONTROL_AF_TRIGGER_START);
                }
            } else {
                AppUtils.logWarning("autofocus", "Camera does not support focus");
                // Called directly on the current thread, unlike notifyAfState, which posts to the
                // main thread.
                if (cameraCallback != null) {
                    cameraCallback.notifyFocus(false, "Setting Focus not supported for front camera");
                }
            }
        }
    }

    /**
     * Starts a tap-to-meter cycle: AE regions at the point go into the repeating request, and
     * handleAeResult then follows the AE state until it locks.
     */
    public synchronized void setExposure2(final float x, final float y) {
        if (started) {
            return;
        }
        if (!hasRequestBuilder()) {
            return;
        }
        requestTag = "exposure_" + System.currentTimeMillis();
        focusRetry = false;
        lastAeState = null;
        // Stored so a pending focus retry can be replayed at the same point once AE locks.
        meteringPoint = new Pair<>(x, y);
        final String message = "setExposure()  ... at  x, y [" + x + ", " + y + "]";

        // aeConverged is cleared so startRecording will not lock AE until this new metering locks;
        // exposureRequested stays false until the request has been submitted.
        aeConverged = false;
        exposureRequested = false;
        applyDefaults();
        applyAeMetering(x, y);
        requestBuilder.setTag(requestTag);
        // Submitted as the repeating request rather than a single capture, so each following
        // result carries the new tag.
        setRepeating(session, requestBuilder, captureCallback);
        exposureRequested = true;
    }


    /**
     * Runs the exposure state machine for tagged results. After setExposure2, SEARCHING notifies
     * unlocked; CONVERGED or FLASH_REQUIRED sets AE_LOCK and resubmits; a later LOCKED marks
     * aeConverged, ends the request, then either retries focus at meteringPoint or refreshes the
     * request before notifying locked.
     */
    public final void handleAeResult(CameraCaptureSession session, CaptureResult result, CaptureRequest request) {
        synchronized (this) {
            // The controller sees every result, including untagged ones and those without an AE
            // state.
            if (exposureController != null) {
                exposureController.onCaptureResult(result);
            }

            final Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            if (aeState == null) {
                return;
            }

            if (exposureRequested && requestTag.equals(request.getTag())) {
                switch (aeState) {
                    case CaptureResult.CONTROL_AE_STATE_SEARCHING:
                        notifyAeState(aeState, false);
                        break;
                    case CaptureResult.CONTROL_AE_STATE_CONVERGED:
                    case CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED:
                        // With AE_LOCK set in the repeating request, later results are expected to
                        // report LOCKED, which the case below handles.
                        requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                        setRepeating(this.session, requestBuilder, captureCallback);
                        break;
                    case CaptureResult.CONTROL_AE_STATE_LOCKED:
                        aeConverged = true;
                        // Clearing exposureRequested makes further results be ignored until the
                        // next setExposure2.
                        exposureRequested = false;
                        if (focusRetry) {
                            setFocus2(meteringPoint.first, meteringPoint.second);
                            focusRetry = true;
                        } else {
                            refreshRequest();
                        }
                        notifyAeState(aeState, true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Switches to a new session and handler and immediately makes the given builder repeating on
     * it; the builder need not be requestBuilder.
     */
    public void updateSession(CameraCaptureSession session, Handler handler, CaptureRequest.Builder builder) {
        this.session = session;
        this.handler = handler;
        repeatRequest(builder);
    }

    public final synchronized void repeatRequest(CaptureRequest.Builder builder) {
        setRepeating(session, builder, captureCallback);
    }

    /**
     * Handles the AF state of tagged results while afRequested is set; unlike handleAeResult it
     * takes no lock of its own.
     */
    public final void handleAfResult(CaptureResult result, CaptureRequest request) {
        final Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        if (afState == null) {
            return;
        }
        if (afRequested && requestTag.equals(request.getTag())) {
            switch (afState) {
                // FOCUSED_LOCKED ends the request and clears afTriggerPending, so startRecording
                // then sends a single IDLE capture instead of TRIGGER_START.
                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                    if (focusRetry) {
                        refreshRequest();
                    }
                    afRequested = false;
                    focusRetry = false;
                    afTriggerPending = false;
                    notifyAfState(afState, true);
                    break;
                // NOT_FOCUSED_LOCKED ends the request but leaves afTriggerPending set, so
                // recording will still trigger focus.
                case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                    afRequested = false;
                    notifyAfState(afState, false);
                    break;
                default:
                    break;
            }
        }
    }

    public void setResultCallback(ResultCallback resultCallback) {
        synchronized (lock) {
            this.resultCallback = resultCallback;
        }
    }

    /**
     * Forwards only changes: a state equal to lastAeState is dropped. aeState must be non-null;
     * the runnable checks cameraCallback again on the main thread.
     */
    public final void notifyAeState(Integer aeState, boolean b) {
        if (!aeState.equals(lastAeState)) {
            lastAeState = aeState;
            if (cameraCallback != null) {
                AppExecutors.mainThread().execute(new AeStateNotifier(this, b));
            }
        }
    }

    public void setStarted(boolean b) {
        started = b;
    }


    /**
     * Resets the builder to a baseline of AF trigger IDLE, auto antibanding, AE on and the
     * fpsRange target, then lets exposureController apply its settings with both flags false. Used
     * before each new focus or exposure request and on the first completed result.
     */
    public final void applyDefaults() {
        if (!hasRequestBuilder()) {
            return;
        }
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        requestBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
        if (exposureController != null) {
            exposureController.applyRequestWithFlags(requestBuilder, false, false);
        }
    }

    /**
     * Sends one request on the given session, with the same null-session and error handling as
     * setRepeating.
     */
    public final synchronized void captureOnce(CameraCaptureSession session,
                                          CaptureRequest.Builder requestBuilder,
                                          CameraCaptureSession.CaptureCallback callback) {
        if (session != null) {
            try {
                session.capture(
                        requestBuilder.build(), callback, handler);
            } catch (CameraAccessException e) {
                AppUtils.logError(TAG, "Couldn't access the camera: " + session, e);
            } catch (Exception e) {
                AppUtils.logError(TAG, "The provided session was already closed: " + session);
            }
        }
    }

    public final synchronized void captureRequest(CaptureRequest.Builder requestBuilder) {
        captureOnce(session, requestBuilder, captureCallback);
    }

    /**
     * Same change-only forwarding as notifyAeState, using lastAfState and FocusLockedNotifier.
     */
    public final void notifyAfState(Integer afState, boolean b) {
        if (!afState.equals(lastAfState)) {
            lastAfState = afState;
            if (cameraCallback != null) {
                AppExecutors.mainThread().execute(new FocusLockedNotifier(this, b));
            }
        }
    }
}
