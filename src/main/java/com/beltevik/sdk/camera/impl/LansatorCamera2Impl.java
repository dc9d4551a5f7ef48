package com.beltevik.sdk.camera.impl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.camera2.CameraConfig;
import app.camera2.CaptureCallback;
import app.camera2.Recorder;
import app.camera2.RecorderCallback;
import app.camera2.RecorderException;
import app.camera2.RecorderSettings;
import app.camera2.TargetResolution;
import lib.media.sdk.camera.internal.analytics.CameraEvent;
import app.camera.capture.BaseMotionImageProvider;
import app.camera.capture.CameraConfHandler;
import app.camera.capture.CameraProfile;
import app.camera.capture.NoOpCaptureCallback;
import lib.media.sdk.camera.internal.capture.PreviewTarget;
import app.camera.impl.ErrorRunnable;
import app.camera.impl.ExposureScaler;
import app.camera.impl.InitRunnable;
import app.camera.impl.LayoutSyncRunnable;
import app.camera.impl.ManualExposureController;
import app.executor.MainThreadHandler;
import app.lansator.core.ar.FrameHandler;
import app.render.values.RenderNode;
import lib.media.sdk.core.telemetry.tracking.events.Analytics;
import lib.media.sdk.ext.camera.settings.CameraSettings;

import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.camera.view.AutoFitSurfaceView;
import com.beltevik.sdk.camera.view.AutoFitTextureView;
import com.beltevik.sdk.ext.simplefyusecamera.SimpleLansatorCamera;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LansatorCamera2Impl extends BaseMotionImageProvider implements Recorder {

	public final CameraManager cameraManager;
	public final HashMap<String, CameraProfile> profiles = new HashMap<>();

	public IntCaptureCapsProvider capsProvider;
	public Context context;

	public HandlerThread backgroundThread;

	public final CameraConfHandler confHandler = new CameraConfHandler();

	public CameraDevice cameraDevice;
	public CameraCaptureSession captureSession;
	public Handler handler;

	public final PreviewTarget target;
	public RecorderCallback recorderCallback;
	public RecorderSettings settings;

	public LansatorCameraControl control;
	public boolean pendingLayoutSync = false;

	public LansatorCameraControl.Listener listener;

	//  Holds a reference to the active CaptureRequestBuilder, use to trigger capture requests.
	public CaptureRequest.Builder requestBuilder;

	/*
	 * Select the correct camera ID based on the desired params.
	 */
	public String backCameraId = null;
	public String frontCameraId = null;
	public CameraFacing cameraFacing = null;

	public boolean depthAllowed = false;
	public boolean depthEnabled = false;

	/** The currently used target resolution, if not set a size selection is used. */
	public TargetResolution captureResolution;

	public boolean aspectAware = false;

	public final Handler mainHandler = new MainThreadHandler();

	public LansatorCamera2Impl(final Context context, final PreviewTarget target) {
		this(context, target, false);
	}

	public LansatorCamera2Impl(final Context context, final PreviewTarget target, final boolean arEngineDisabled) {
		if (!arEngineDisabled) {
			arEngineManager.init();
		}

		this.context = context;
		this.target = target;

		// create the CameraDevice background handler
		this.backgroundThread = new HandlerThread("FyuseCamera2BG");
		this.backgroundThread.start();
		this.handler = new Handler(backgroundThread.getLooper());

		// get an instance of the CameraManager
		cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

		if (cameraManager == null) {
			throw new RuntimeException("This device has no `CameraManager`");
		}

		// start by detecting the available cameras and their supported properties
		cameraManager.registerAvailabilityCallback(availabilityCallback, handler);

		try {
			final String[] cameraIds = cameraManager.getCameraIdList();

			// Cameras are taken in the order getCameraIdList returns them. The first back and the
			// first front camera that are not depth-only win, and later ones are ignored.
			for (String cameraId : cameraIds) {
				final CameraProfile profile = new CameraProfile(cameraId, cameraManager);

				// store all profiles
				profiles.put(cameraId, profile);

				// select the preferred cameras
				if (backCameraId == null && !profile.isDepthOnly() && profile.isBack()) {
					selectBackCamera(cameraId);
				} else if (frontCameraId == null && !profile.isDepthOnly() && profile.isFront()) {
					selectFrontCamera(cameraId);
				}
			}

			// create the camera capabilities provider
			capsProvider = new IntCaptureCapsProvider(profiles);
		} catch (CameraAccessException e) {
			// If listing fails, capsProvider stays null and profiles may hold only the cameras
			// read so far.
			AppUtils.logError("FyuseCamera2Impl", "Resolving the available cameras failed", e);
		}
	}

	// normalize x and y relative to the view size (without its margins)
	public final float normalizeX(float x) {
		final float width = target.getViewWidth();

		int margin = 0;
		
		if (target.surfaceView instanceof AutoFitSurfaceView) {
			margin = ((AutoFitSurfaceView) target.surfaceView).getMarginStart();
		} else if (target.textureView instanceof AutoFitTextureView) {
			margin = ((AutoFitTextureView) target.textureView).getMarginStart();
		}

		// Only the start margin is subtracted. Example: width 1080, margin 60, x 510 gives 510 /
		// 1020 = 0.5. An effective width of 0 yields Infinity or NaN, not an exception.
		final float effectiveWidth = width - margin;
		final float xCameraSpace = x / effectiveWidth;

		return xCameraSpace;
	}

	public final float normalizeY(float y) {
		final float height = target.getViewHeight();

		int margin = 0;

		if (target.surfaceView instanceof AutoFitSurfaceView) {
			margin = ((AutoFitSurfaceView) target.surfaceView).getMarginTop();
		} else if (target.textureView instanceof AutoFitTextureView) {
			margin = ((AutoFitTextureView) target.textureView).getMarginTop();
		}

		// Same rule with the top margin. Example: height 1920, margin 120, y 900 gives 900 / 1800
		// = 0.5.
		final float effectiveHeight = height - margin;
		final float yCameraSpace = y / effectiveHeight;

		return yCameraSpace;
	}

	@Override
	public void setExposureAndFocusPoint(float x, float y) {
		if (isCameraAvailable("setExposureAndFocus")) {
			confHandler.setExposureArea(normalizeX(x), normalizeY(y));
			// Only the combined call sets focusRetry. setExposurePoint and setFocusPoint leave it
			// unchanged.
			confHandler.focusRetry = true;
		}
	}

	/**
	 * Start a preview using a size that is aspect-ratio aware (matching the aspect-ratio of the
	 * configured Lansator).
	 *
	 * @return whether the preview size was set
	 */
	public final boolean applyPreferredSize() throws RecorderException {
		if (cameraDevice == null || settings == null) {
			AppUtils.logWarning("FyuseCamera2Impl", "applySizeParams, camera, lansatorCameraPrameters");
			return false;
		}

		final CameraProfile cameraProfile = profiles.get(cameraDevice.getId());

		if (cameraProfile == null) {
			AppUtils.logError("FyuseCamera2Impl", "applySizeParams, the camera does no longer exist");
			return false;
		}

		// preserve the current size, to detect if something changed and the surface needs reconfiguration
		final TargetResolution currentResolution = captureResolution;

		// allow the setting to configure the initial size
		if (settings != null) {
			final TargetResolution targetRes = settings.lookup(RecorderSettings.TARGET_RESOLUTION);

			if (targetRes != null) {
				TargetResolution bestMatch = null;

				final CameraConfig cfg = createConfig(cameraFacing);

				// The list is walked largest area first. The first size that does not exceed the
				// target area and has exactly the target's aspect ratio wins. Example: target
				// 1920x1080 skips 4032x3024 by area and takes 1920x1080 before 1280x720. If
				// nothing matches, the previous captureResolution stays.
				List<TargetResolution> list = cfg.attributes.getSupported(CameraConfig.SUPPORTED_RESOLUTIONS);

				// start by applying the list sorted by total resolution (largest first)
				TargetResolution.sortByArea(list, false);

				// walk all valid sizes
				for (final TargetResolution current : list) {
					// discard everything above the target resolution
					if (current.getArea() > targetRes.getArea()) {
						continue;
					}

					// the list is sorted in area, so first value matching the required aspect
					// is the resolution we want
					if (current.getAspectRatio() == targetRes.getAspectRatio()) {
						bestMatch = current;
						break;
					}
				}

				if (bestMatch != null) {
					captureResolution = bestMatch;
				}
			}
		}

		// if the best match is still set after initial preferences evaluation -> done
		// otherwise, select based on the detected/default resolutions
		if (captureResolution == null) {
			// Only reached while captureResolution is still null. A resolution chosen by an
			// earlier call is kept unless a new best match replaces it, so the profile default is
			// used at most once per instance.
			final TargetResolution target = cameraProfile.chooseDefaultTarget();

			captureResolution = target;
		}

		if (captureResolution == null) {
			AppUtils.logWarning("FyuseCamera2Impl", "applyPreferredSize, captureResolution not set");
		}

		// The preview is reconfigured only when aspect awareness is on and the chosen size differs
		// from the one at entry. A false return tells startCamera to start the preview itself.
		if (aspectAware && captureResolution != null && !captureResolution.equals(currentResolution)) {
			try {
				// update the preview target to the aspect matching the recording size
				return target.configurePreview(context, cameraManager, cameraDevice.getId(), cameraProfile.getSize(captureResolution));
			} catch (Exception e) {
				AppUtils.logWarning("FyuseCamera2Impl", "applySizeParams, setting aspect aware preview size did not work");

				return false;
			}
		}

		return false;
	}

	/**
	 * Stops any current repeating requests and starts a new preview.
	 *
	 * @throws CameraAccessException
	 * 	when the camera has been disconnected.
	 */
	public final void startPreview() throws CameraAccessException {
		// Set before the null checks, so it stays true even on an early return. It blocks
		// surfaceChanged from creating a second session, and only releaseCurrentCamera clears it.
		previewStarting = true;

		final CaptureRequest.Builder builder = this.requestBuilder;
		final CameraDevice device = this.cameraDevice;

		if (builder == null) {
			AppUtils.logError("FyuseCamera2Impl", "captureRequestBuilder 'null' during complete start preview");

			return;
		}

		if (device == null) {
			AppUtils.logError("FyuseCamera2Impl", "cameraDevice 'null' during complete start preview");

			return;
		}

		final LansatorCameraControl control = this.control;

		if (captureResolution == null || control == null) {
			AppUtils.logWarning("FyuseCamera2Impl", "startPreview, captureResolution not set");
		} else {
			control.configureSize(captureResolution);
		}
		
		final CameraProfile cameraProfile = profiles.get(device.getId());

		final CameraConfHandler configurator = confHandler;
		final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(device.getId());
		final RenderNode settings = this.settings;

		configurator.characteristics = characteristics;
		configurator.requestBuilder = builder;

		// Without a profile, capabilities and fpsRange keep whatever the configurator held before.
		if (cameraProfile != null) {
			configurator.capabilities = cameraProfile;
			configurator.fpsRange = cameraProfile.fpsRange;
		}

		configurator.applyDefaults();

		// Any value other than manual or disabled, including an unset one, falls back to
		// ExposureScaler.
		final Integer exposureType = settings != null ? settings.lookup(RecorderSettings.EXPOSURE_TYPE) : null;
		
		if (RecorderSettings.EXPOSURE_TYPE_MANUAL.equals(exposureType)) {
			configurator.exposureController = new ManualExposureController();
		} else if (RecorderSettings.EXPOSURE_TYPE_DISABLED.equals(exposureType)) {
			configurator.exposureController = new NoOpCaptureCallback();
		} else {
			// this is the fallback setting
			configurator.exposureController = new ExposureScaler();
		}

		// The controller must be set up after applyDefaults and the characteristics, because it
		// receives the configurator in that state.
		configurator.exposureController.onCameraOpened(configurator, cameraProfile, characteristics);

		List<Surface> surfaces = new ArrayList<>();

		// this defines the CaptureSessions as well as the CaptureRequestBuilders targets
		// the order of the list is significant here, first try the transient surface
		final Surface fixed = target.surface;
		final Surface surface;

		// then any static surface of the SurfaceView
		if (fixed == null) {
			if (target.surfaceView != null) {
				surface = target.surfaceView.getHolder().getSurface();
			} else {
				final SurfaceTexture surfaceTexture = target.textureView.getSurfaceTexture();
				if (textureSurface != null) {
					textureSurface.release();
				}
				textureSurface = new Surface(surfaceTexture);
				surface = textureSurface;
			}
		} else {
			surface = fixed;
		}

		surfaces.add(surface);

		builder.addTarget(surface);

		// let the control attach its own surfaces
		if (control != null) {
			control.attachSurfacesToList(surfaces);
		}

		// attach the additional surfaces (such as rendering ones) to the builder and session
		target.addSurfaceTargets(builder, surfaces);

		// Session creation is asynchronous. sessionCallback.onConfigured stores the session on the
		// background handler and hands it to the control and confHandler.
		device.createCaptureSession(surfaces, sessionCallback, handler);
	}

	/**
	 * Release all resources and stops the repeating request as well as releasing the camera itself.
	 */
	public final void releaseCamera() {
		// Order matters: the session is dropped first, then the control's resources are freed, and
		// the device is closed last.
		releaseCurrentCamera();

		if (control != null) {
			// The result callback is detached before closeResources, so confHandler stops
			// delivering results to a control that is being closed.
			confHandler.setResultCallback(null);
			control.closeResources();
			control = null;
		}
		
		confHandler.session = null;
		confHandler.handler = null;

		if (cameraDevice != null) {
			closeQuietly(cameraDevice);
			cameraDevice = null;
		}
	}

	/**
	 * Starts the repeating request to display the preview.
	 *
	 * @throws CameraAccessException
	 * 	if the configuration could not be applied.
	 * @throws RecorderException
	 * 	by other internal errors.
	 */
	public final void startCamera() throws CameraAccessException, RecorderException {
		// initialize or update the preview surface

		final CaptureRequest.Builder builder = requestBuilder;
		final CameraCaptureSession session = captureSession;
		final CameraDevice device = cameraDevice;

		// Reuse path. It is taken whenever a request builder or a session already exists, or when
		// no device is open, and it throws unless a session exists. The else branch runs only with
		// an open device and neither a builder nor a session, so every new control and builder is
		// created there.
		if (builder != null || session != null || device == null) {
			if (session == null) {
				throw new RecorderException("The camera could not start the preview");
			}

			applyPreferredSize();
			control.onSessionConfigured(session, handler);
			confHandler.session = session;
			confHandler.handler = handler;
			confHandler.repeatRequest(builder);
		} else {
			final CaptureRequest.Builder newBuilder = requestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(device.getId());
			// The control is built on the new preview builder, and confHandler results are routed
			// to it below.
			final LansatorCameraControl control = new LansatorCameraControl(characteristics, newBuilder, imageConsumer, motionManager);

			if (this.control != null) {
				this.control.closeResources();
			}
			this.control = control;
			control.setDepthAllowed(depthAllowed);
			control.setDepthEnabled(depthEnabled);
			control.setDeviceRotation(this);
			control.setFrameProcessor(new FrameHandler() {
				@Override public boolean handleFrame(final ARAndroidFrameModel frame, final long timestampNs) {
					if(pendingLayoutSync) {
						pendingLayoutSync = false;
						final RecorderCallback callback =  recorderCallback;
						
						if (callback != null) {
							// the session has just been configured, let the callback sync the layout
							mainHandler.post(new LayoutSyncRunnable(this));
						}
					}
					
					return arEngineManager.handleFrame(frame, timestampNs);
				}
			});

			control.setListener(listener);

			confHandler.setResultCallback(control);

			// attach the surface callback, if using a SurfaceView as the target
			boolean hasSurface = false;
			final PreviewTarget target = this.target;
			final SurfaceHolder.Callback callback =  surfaceHolderCallback;
			
			if (target.surfaceView != null) {
				// will set/get the surface once available
				target.surfaceCallback = callback;
				hasSurface = true;
			}

			// A SurfaceView target that was just reconfigured reports its new size through
			// surfaceChanged, and that callback starts the preview. In every other case (a
			// TextureView, an explicit surface, or no reconfiguration) nothing else will call
			// startPreview, so it happens here.
			boolean applied = applyPreferredSize();

			// without a pending surface callback the preview has to be started right away
			if (!hasSurface || !applied) {
				startPreview();
			}
		}
	}

	/**
	 * Parses the given camera profile, checks if it is a back facing camera and stores it as the
	 * preferred back camera.
	 */
	public final void selectBackCamera(final String cameraId) {
		final CameraProfile profile = profiles.get(cameraId);

		if (profile != null && profile.lensFacing != null && profile.lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
			backCameraId = cameraId;
		}
	}

	/**
	 * Parses the given camera profile, checks if it is a front facing camera and stores it as the
	 * preferred front camera.
	 */
	public final void selectFrontCamera(final String cameraId) {
		final CameraProfile profile = profiles.get(cameraId);

		if (profile != null && profile.lensFacing != null && profile.lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
			frontCameraId = cameraId;
		}
	}

	/**
	 * Releases the current camera and opens the given one on the background thread.
	 *
	 * @param cameraId
	 * 	the ID of the camera that should be used for using with the preview.
	 *
	 * @return this recorder (it is likely useful to chain calls)
	 *
	 * @throws RecorderException
	 * 	if the camera could not be opened.
	 */
	public LansatorCamera2Impl openCamera(final String cameraId) throws RecorderException {
		final CameraProfile profile = profiles.get(cameraId);

		if (profile == null) {
			throw new RuntimeException("The given camera (" + cameraId + ") does not exist");
		}

		if (!profile.defaultEnabled) {
			throw new RuntimeException("The given camera (" + cameraId + ") is currently unavailable (perhaps in use of a different (higher priority app)");
		}

		// release the current camera (might have just been disconnected, though)
		releaseCamera();

		// check if the camera permission is available
		if (context.checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
			// The previous camera was already released above, so a missing permission leaves no
			// camera open.
			AppUtils.logWarning("FyuseCamera2Impl", "Failed to get CAMERA permission");

			throw new RecorderException("Failed to get CAMERA permission");
		}

		// A RecorderException is rethrown unchanged. Any other exception is rewrapped, and only
		// its message is kept.
		try {
			// connects any configured preview target to the given camera
			target.configurePreview(context, cameraManager, cameraId, null);

			if (backgroundThread.isAlive()) {
				handler.post(new Runnable() {
					// the permission has been checked before posting this runnable
					@SuppressLint("MissingPermission")
					@Override
					public void run() {
						// Checked again when the runnable runs, because release can quit the
						// thread after this post was queued.
						if (backgroundThread.isAlive()) {
							try {
								// the device callback interface sets the camera preview or reports
								// an error
								cameraManager.openCamera(cameraId, deviceCallback, handler);
							} catch (CameraAccessException e) {
								AppUtils.logError("FyuseCamera2Impl", "Opening the camera failed", e);
								final RecorderCallback callback = recorderCallback;

								if (callback != null) {
									final CameraSettings cameraSettings = ((SimpleLansatorCamera.CameraCallback) callback).this$0.config.cameraSettings;
									mainHandler.post(new ErrorRunnable(surfaceHolderCallback, e));
								}
							}
						} else {
							AppUtils.logError("FyuseCamera2Impl", "Do not open camera on a dead (released) thread");
						}
					}
				});
			} else {
				AppUtils.logError("FyuseCamera2Impl", "Do not open camera on a dead (released) thread");
			}
		} catch (final RecorderException e) {
			AppUtils.logWarning("FyuseCamera2Impl", "Failed to open camera " + e.getMessage());

			throw e;
		} catch (final Exception e) {
			final String message = e.getMessage();
			AppUtils.logWarning("FyuseCamera2Impl", "Failed to open camera " + e.getMessage());

			throw new RecorderException(message);
		}

		// The event is recorded once the open has been posted, before the device reports onOpened
		// or an error.
		final CameraFacing cameraFacing = this.cameraFacing;
		final int width = target.getViewWidth();
		final int height = target.getViewHeight();

		CameraEvent event = CameraEvent.create(AppUtils.facingToString(cameraFacing), true);
		event.dimensions = Analytics.dimensions(width, height);

		Analytics.instance.tracker.record(event);

		return this;
	}

	@Override
	public void release() {
		super.release();
		target.surfaceCallback = null;
		cameraManager.unregisterAvailabilityCallback(availabilityCallback);

		if(target.surfaceView != null) {
			target.surfaceView.getHolder().removeCallback(target.surfaceHolderCallback);
		}
		// Posting keeps the teardown behind any open already queued on the background thread.
		// quitSafely then lets messages that are already due still run before the looper stops.
		if (backgroundThread != null && backgroundThread.isAlive()) {
			handler.post(new Runnable() {
				@Override public void run() {
					releaseCamera();
					quitBackgroundThread();
				}
			});
		} else {
			releaseCamera();
			quitBackgroundThread();
		}

		CameraEvent event = CameraEvent.forAction(2, AppUtils.facingToString(cameraFacing), false);

		Analytics.instance.tracker.record(event);
	}

	@Override
	public int getStatus() {
		return 2;
	}

	@Override
	public CameraConfig createConfig(CameraFacing cameraFacing) {
		final CameraConfig.Builder builder = new CameraConfig.Builder();

		try {
			builder.cameraId = getCameraId(cameraFacing);
		} catch (RecorderException e) {
			// The checked failure for an unsupported facing becomes an unchecked exception here,
			// keeping only the message.
			throw new IllegalStateException(e.getMessage());
		}

		builder.provider = capsProvider;

		return builder.build();
	}

	//endregion
	
	//region camera state callbacks
	
	/**
	 * Observe the availability of the cameras.
	 */
	public CameraManager.AvailabilityCallback availabilityCallback = new CameraManager.AvailabilityCallback() {
		@Override public void onCameraAvailable(String cameraId) {
			super.onCameraAvailable(cameraId);

			final CameraProfile profile = profiles.get(cameraId);

			if (profile != null) {
				profile.defaultEnabled = true;
			}

			// The callback stays registered until release, so every camera's defaultEnabled
			// follows system changes for openCamera's availability check.
		}

		@Override public void onCameraUnavailable(String cameraId) {
			super.onCameraUnavailable(cameraId);

			final CameraProfile profile = profiles.get(cameraId);

			if (profile != null) {
				profile.defaultEnabled = false;
			}
		}
	};

	/**
	 * The camera device callbacks are called from the recorder's background handler.
	 */
	public final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
		@Override public void onOpened(CameraDevice cameraDevice) {
			// Runs on the background handler. The clear below drops every queued main-thread
			// message, including pending LayoutSyncRunnable and ErrorRunnable posts, so a repeated
			// open produces a single InitRunnable.
			LansatorCamera2Impl.this.cameraDevice = cameraDevice;
			
			// in the case of a double 'start'
			mainHandler.removeCallbacksAndMessages(null);
			
			mainHandler.post(new InitRunnable(this));
		}

		@Override public void onDisconnected(CameraDevice cameraDevice) {
			cameraDevice.close();
			LansatorCamera2Impl.this.cameraDevice = null;
		}

		@Override public void onError(CameraDevice cameraDevice, int error) {
			cameraDevice.close();
			releaseCamera();
			LansatorCamera2Impl.this.cameraDevice = null;

			if (recorderCallback != null) {
				mainHandler.post(new ErrorRunnable(surfaceHolderCallback, new CameraAccessException(CameraAccessException.CAMERA_ERROR, "Camera device error " + error)));
			}
		}
	};

	public CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
		@Override
		public void onConfigured(CameraCaptureSession session) {
			// Sets pendingLayoutSync. The frame processor consumes it on the next frame and posts
			// a LayoutSyncRunnable only if a RecorderCallback is set. Without a callback, the flag
			// is still cleared.
			captureSession = session;
			control.onSessionConfigured(session, handler);
			confHandler.updateSession(captureSession, handler, requestBuilder);
			
			// request a layout sync with the next frame
			pendingLayoutSync = true;
		}
		
		@Override public void onConfigureFailed(CameraCaptureSession session) {
		}
	};

	public SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			try {
				// only start the preview if the device was already opened, otherwise wait
				// for that event
				if (cameraDevice != null && ! previewStarting) {
					startPreview();
				}
			} catch (final CameraAccessException e) {
				AppUtils.logError("FyuseCamera2Impl", "could not complete the start preview", e);

				releaseCurrentCamera();

				if (recorderCallback != null) {
					mainHandler.post(new ErrorRunnable(this, e));
				}
			}

			// One-shot: the holder callback is removed after the first surfaceChanged, so later
			// size changes never restart the preview through this path.
			holder.removeCallback(this);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

		}
	};
	
	//endregion

	//region builder like setters

	public LansatorCamera2Impl setCallback(final RecorderCallback callback) {
		recorderCallback = callback;
		confHandler.cameraCallback = callback;

		return this;
	}

	public LansatorCamera2Impl setListener(final LansatorCameraControl.Listener listener) {
		this.listener = listener;

		if (control != null) {
			control.setListener(listener);
		}

		return this;
	}

	public LansatorCamera2Impl applySettings(RecorderSettings settings) {
		this.settings = settings;

		if (cameraDevice != null) {
			try {
				// On an open device the session is rebuilt with the new settings while the device
				// stays open. Any failure becomes an IllegalStateException without the cause.
				releaseCurrentCamera();
				startCamera();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot set camera parameters, camera is not in working state");
			}
		}

		return this;
	}

	public void setDepthAllowed(boolean allowed) {
		depthAllowed = allowed;
	}

	public LansatorCamera2Impl setAspectAware(final boolean aspectAware) {
		this.aspectAware = aspectAware;
		// The same flag also lets the preview target size itself without the default aspect
		// restriction.
		this.target.unrestricted = aspectAware;

		return this;
	}
	//endregion
	
	//region implementation helpers
	
	/**
	 * Gets a camera ID for the requested camera type.
	 *
	 * @param cameraType
	 * 	the type of camera (front/back) to use.
	 *
	 * @throws RecorderException
	 * 	if support for the given camera is insufficient.
	 */
	public String getCameraId(CameraFacing cameraType) throws RecorderException {
		if (cameraType == CameraFacing.BACK_CAMERA && backCameraId != null) {
			return backCameraId;
		}
		
		if (cameraType == CameraFacing.FRONT_CAMERA && frontCameraId != null) {
			return frontCameraId;
		}

		throw new RecorderException("Insufficient Support for the provided CameraType");
	}
	
	public final void closeQuietly(AutoCloseable resource) {
		try {
			// A null resource is ignored. Close failures are logged and never propagate.
			if (resource == null) {
				return;
			}
			
			resource.close();
		} catch (Exception e) {
			AppUtils.logError("FyuseCamera2Impl", "Closing " + resource + " failed");
		}
	}

	/**
	 * Checks that a camera is open and its profile is still known.
	 */
	public final boolean isCameraAvailable(final String action) {
		final CameraDevice device = cameraDevice;

		// No device is a silent false. Only a device whose profile disappeared is logged.
		if (device == null) {
			return false;
		}

		if (profiles.get(device.getId()) == null) {
			AppUtils.logError("FyuseCamera2Impl", action + ", the camera does no longer exist");
			return false;
		}

		return true;
	}

	public boolean previewStarting = false;

	private Surface textureSurface;

	/**
	 * Stops the current capture session and drops the request builder, the camera device itself
	 * stays open.
	 */
	public final void releaseCurrentCamera()
	{
		// Resetting the flag lets the next surfaceChanged start a preview again after the session
		// is dropped.
		previewStarting = false;

		// NOTE: if anything here crashes we are left with an active camera
		final CameraCaptureSession session = captureSession;

		// The field is cleared before teardown, so startRecording and startCamera see no session
		// while it is being aborted and closed.
		captureSession = null;

		if(control!=null) {
			//Release any images from the image reader since we will invalidate the reader when we create another session.
			control.discardLatestImage();
			//This will clear out all our control objects from the device session (pipeline).
			control.detachSession();
		}

		confHandler.session = null;
		confHandler.handler = null;
		
		if (session != null) {
			// abort the current capture session
			try {
				// Abort, stop and close are each guarded on their own, so a failure in one step
				// still lets the later steps run.
				session.abortCaptures();
			} catch(Exception ex) {
				//might be destructive if we get an exception we dont expect.
				AppUtils.logError("FyuseCamera2Impl", "releaseCurrentCamera abortCaptures: " + ex.getMessage());
			}

			try {
				session.stopRepeating();
			} catch (Exception ex) {
				//might be destructive if we get an exception we dont expect.
				AppUtils.logError("FyuseCamera2Impl", "releaseCurrentCamera stopRepeating: " + ex.getMessage());
			}

			closeQuietly(session);
		}

		// With the builder cleared, the next startCamera on an open device takes the branch that
		// builds a fresh request builder and control.
		requestBuilder = null;
	}

	public final void quitBackgroundThread() {
		if (backgroundThread != null) {
			// The handler is cleared together with the thread, so nothing posts to it after the
			// quit.
			backgroundThread.quitSafely();
			backgroundThread = null;
			handler = null;
		}
	}

	//endregion

	//region Recorder
	
	/**
	 * Opens the camera of the given type.
	 *
	 * @param facing
	 * 	the type of camera (front/back) to open.
	 * @param callback
	 * 	the callback receiving the recorder events.
	 */
	@Override
	public void open(CameraFacing facing, final RecorderCallback callback) throws RecorderException {
		final String cameraId;
		cameraFacing = facing;
		
		setCallback(callback);
		
		if (facing == CameraFacing.BACK_CAMERA) {
			cameraId = backCameraId;
		} else if (facing == CameraFacing.FRONT_CAMERA) {
			cameraId = frontCameraId;
		} else {
			throw new RecorderException("Insufficient Support for the provided CameraType");
		}
		
		// HashMap accepts a null key, so a facing without a selected camera ends in the "does not
		// exist" RuntimeException.
		openCamera(cameraId);
	}
	
	/**
	 * Apply one or more setting to the opened camera. Though only the most recently configured
	 * one will be effective.
	 */
	@Override
	public void configure(RecorderSettings settings) throws IllegalStateException {
		applySettings(settings);
	}
	
	/**
	 * Starts recording on the active capture session.
	 */
	@Override
	public void startRecording() throws RecorderException {
		final CameraCaptureSession session = captureSession;
		
		if (session == null) {
			throw new RecorderException("CaptureSession == null");
		}
		
		// Recording needs both a configured session and a ready AR engine. The AR engine is
		// initialised in the constructor unless disabled.
		if (!arEngineManager.isReady()) {
			throw new RecorderException("arEngineManager is not initialized");
		}
		
		try {
			confHandler.startRecording(session, handler);
			
			if (control != null) {
				control.close();
			}
		} catch (CameraAccessException e) {
		 throw new RecorderException(e.getMessage());
		}
	}

	@Override
	public void setExposurePoint(float x, float y) {
		if (isCameraAvailable("setExposure")) {
			confHandler.setExposureArea(normalizeX(x), normalizeY(y));
		}
	}

	@Override
	public void setFocusPoint(float x, float y) {
		if (isCameraAvailable("setFocus")) {
			confHandler.setFocusArea(normalizeX(x), normalizeY(y));
		}
	}

	/**
	 * Refresh the capture session, this intends to apply any camera settings (live settings) that
	 * may have been altered while preview reference was not available.
	 */
	@Override
	public void refreshSession(final String message) {
		final CameraConfHandler confHandler = this.confHandler;

		// disable a previously locked (live) focus
		if (confHandler.hasRequestBuilder()) {
			final CaptureRequest.Builder builder = confHandler.requestBuilder;

			if (builder != null) {
				final CaptureCallback callback = confHandler.exposureController;

				// apply exposure control
				if (callback != null) {
					callback.applyRequest(builder);
				}

				// make sure to unset any previously started auto-focus trigger
				builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
				// A single capture with the idle AF trigger makes sure a previous trigger is not
				// repeated by later requests.
				confHandler.captureOnce(confHandler.session, confHandler.requestBuilder, confHandler.captureCallback);
			}

			// to ensure we capture internal settings change events again
			confHandler.setStarted(false);
		}

		final LansatorCameraControl control = this.control;

		if (control != null) {
			control.report(message);
		}

		// finally switch to the new session
		confHandler.updateSession(captureSession, handler, requestBuilder);
	}

	//endregion
}
