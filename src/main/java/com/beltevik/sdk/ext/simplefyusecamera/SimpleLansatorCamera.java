/*
 * Joins a camera, a LansatorRecorder, a preview view and a set of overlays behind one object built
 * from a Settings2. The constructor lets the settings' mode adjust them and copies them. It then
 * picks a context, initialises the mode on the main thread, adds a TextureView or SurfaceView
 * preview when no output surface is given, and inflates overlays. Touches go through the mode's
 * gesture detector to handleFocus, handleFocusAndExposure or handleExposure, which set camera
 * points and send SHOW_FOCUS to every overlay. open needs camera permission and builds, links and
 * starts the camera; release frees it so open can run again.
 */
package com.beltevik.sdk.ext.simplefyusecamera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import app.executor.MainThreadHandler;
import sdk.impl.core.camera.CameraBuilder;
import app.camera2.CameraCallback;
import app.camera2.CameraConfig;
import app.camera2.Recorder;
import app.camera2.RecorderCallback;
import app.camera2.RecorderException;
import app.camera2.RecorderSettings;
import sdk.impl.core.camera.SessionCallback;
import app.camera2.TargetResolution;
import sdk.impl.core.camera.output.surface.PreviewTarget;
import app.capture.marker.Marker;
import app.auth2.BaseException;
import sdk.impl.core.common.SdkState;
import app.lansator.core.TypedKey;
import sdk.impl.core.common.params.options.builder.base.ParameterBuilder;
import app.camera.internal.CameraListenerTask;
import app.camera.internal.CameraOpenTask;
import app.camera.internal.SurfaceCallback;
import app.camera.internal.SurfaceTextureCallback;
import app.camera.internal.ViewIds;
import sdk.impl.core.ext.camera.mode.CameraMode;
import sdk.impl.core.ext.camera.overlay.FocusOverlay;
import sdk.impl.core.ext.camera.overlay.InflatableOverlay;
import sdk.impl.core.ext.camera.overlay.OverlayEvent;
import sdk.impl.core.ext.camera.overlay.ProgressOverlayContract;
import sdk.impl.core.ext.camera.settings.CameraSettings;

import com.beltevik.sdk.camera.impl.LansatorCamera2Impl;
import com.beltevik.sdk.camera.impl.LansatorCameraControl;
import com.beltevik.sdk.camera.recorder.LansatorRecorder;
import com.beltevik.sdk.camera.view.AutoFitSurfaceView;
import com.beltevik.sdk.camera.view.AutoFitTextureView;
import com.beltevik.sdk.common.LansatorSDK;

import app.util.AppUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * SimpleLansatorCamera combines the lansator camera and recorder into a single integration.
 * This class accepts several settings to configure outcome.
 */
public class SimpleLansatorCamera {

    /**
     * Called once at the end of a successful open.
     */
    public interface OpenListener {
        void onOpened();
    }

    /**
     * The SimpleLansatorCamera constructor copies this field by field after mode.configure runs.
     * Later changes to scalar fields on the caller's instance are not seen, but collections and
     * the mode are shared.
     */
    public static class Settings2 {

        /**
         * Context sources, tried by the constructor in the order support fragment, framework
         * fragment, activity.
         */
        public WeakReference<Activity> activityRef;
        public WeakReference<Fragment> supportFragmentRef;
        public WeakReference<android.app.Fragment> fragmentRef;
        public OpenListener openListener;
        /**
         * Optional id handed to the builder; open writes back the id the builder ended with, so a
         * later open uses the same camera.
         */
        public Integer cameraId;

        /**
         * Its configure runs on the caller's settings before the copy, and its init receives this
         * camera.
         */
        public CameraMode mode = new LansatorCameraDefaultMode();

        /**
         * Picks TexturePreview instead of SurfacePreview when no output surface is given.
         */
        public boolean usesTexture = false;
        /**
         * Selects auto-fit preview views, centres the preview in the container and is passed on to
         * a LansatorCamera2Impl.
         */
        public boolean useAutoFit = false;

        /**
         * When set, open passes it to the recorder as the recording mode; null leaves the
         * recorder's own.
         */
        public Recorder.RecordingMode orientation;
        public boolean fullscreen = false;

        /**
         * When true the recorder goes into the session's recorder field instead of through
         * setRecorder.
         */
        public boolean sharedRecorder = false;

        // recorder options
        public Surface surface;
        /**
         * Size of the caller's surface, used only when there is no preview view.
         */
        public int surfaceWidth;
        public int surfaceHeight;
        /**
         * Passed to the recorder on every open, even when null.
         */
        public Marker sessionConfig;

        // Extra surfaces to be included in the configured session
        public List<Surface> extraSurfaces = new ArrayList<>();
        public CameraSettings zoomControl;
        /**
         * At the default no format is requested; any other value is requested only if the camera
         * lists it as supported.
         */
        public int imageFormat = RecorderSettings.DEFAULT_IMAGE_FORMAT;

        /**
         * Every entry receives each dispatched event; InflatableOverlay entries also get a view in
         * the container.
         */
        public Set<ProgressOverlayContract> overlays = new HashSet<>();

        /**
         * Whether focus overlay should be enabled
         */
        public boolean focusOverlayEnabled = false;

        /**
         * Key and value pairs put into the recorder parameters after size and format in
         * applySettings.
         */
        public List<Pair<TypedKey, Object>> requestParams;

        /**
         * Requested capture size per facing, copied into the camera at construction; null requests
         * no size.
         */
        public TargetResolution frontSize;

        public TargetResolution backSize;

        /**
         * Released by release together with the surface.
         */
        public SurfaceTexture surfaceTexture;

        public Settings2() {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            requestParams = new ArrayList<>();
        }
    }


    /**
     * setup creates the view that the constructor adds to the container, and attachTo hands it to
     * the builder in open.
     */
    public interface Preview {
        void setup(Context context, boolean useAutoFit, View.OnTouchListener touchListener);
        void attachTo(CameraBuilder builder);
        View getView();
    }


    /**
     * Null until open succeeds and again after release; each gesture handler checks it first.
     */
    public Recorder camera;
    /**
     * Kept across opens and linked to each newly built camera.
     */
    public final LansatorRecorder recorder = new LansatorRecorder();
    public Handler mainHandler;
    /**
     * Facing used for config lookup and for opening; starts on the back camera.
     */
    public Recorder.CameraFacing cameraFacing = Recorder.CameraFacing.BACK_CAMERA;

    public boolean closed;
    public Context context;
    public ViewGroup container;
    public boolean mirrored;
    public Settings2 settings;
    public TargetResolution frontSize;
    public TargetResolution backSize;
    /**
     * Set by applySettings from the camera's flash support; false when no config is available.
     */
    public boolean autoExposure = false;


    public boolean isAutoExposure() {
        return autoExposure;
    }

    public Preview preview;
    /**
     * applySettings clears it when the camera reports no flash support and leaves a true value
     * otherwise.
     */
    public boolean pending = false;

    public SimpleLansatorCamera(Settings2 settings, ViewGroup container) {

        mainHandler = new MainThreadHandler();

        // Runs on the caller's object before the copy, so a mode can add overlays and set the
        // orientation and these carry over.
        settings.mode.configure(settings);

        // The mode configures the camera recording orientation

        Settings2 clone;

        try {
            // Shallow copy: newInstance runs the no-argument constructor, then each declared field
            // of the runtime class and its superclasses is overwritten. Lists, sets, surfaces and
            // the mode are therefore shared with the caller, while later scalar changes there are
            // not seen. Any reflection failure leaves clone null.
            clone = settings.getClass().newInstance();
            for(Class<?> type = settings.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                final Field fields[] = type.getDeclaredFields();

                for(Field field : fields) {
                    field.setAccessible(true);
                    field.set(clone, field.get(settings));
                }
            }
        } catch (Exception e) {
            clone = null;
        }

        this.settings = clone;


        // The first live source wins: the support fragment's p(), then a framework fragment's
        // activity, the activity, and LansatorSDK.getContext(). The container's context is used
        // only if all of these give null.
        if(this.settings.supportFragmentRef != null && this.settings.supportFragmentRef.get() != null) {
            context = this.settings.supportFragmentRef.get().p();
        } else if(this.settings.fragmentRef != null && this.settings.fragmentRef.get() != null && this.settings.fragmentRef.get().getActivity() != null) {
            context = this.settings.fragmentRef.get().getActivity();
        } else if(this.settings.activityRef != null && this.settings.activityRef.get() != null) {
            context = this.settings.activityRef.get();
        } else {
            context = LansatorSDK.getContext();
        }

        this.container = container;

        if(this.context == null) {
            if(container == null)
                throw new RuntimeException("The SimpleLansatorCamera requires a context provided either via `with` or `into`");
            else
                this.context = container.getContext();
        }

        frontSize = this.settings.frontSize;
        backSize = this.settings.backSize;

        // Off the main thread a CameraOpenTask for this camera is posted ahead of queued work.
        if(AppUtils.isMainThread()) {
            // Setup mode on current thread
            this.settings.mode.init(this.context, this);
        }
        else {
            // Setup mode on main thread
            mainHandler.postAtFrontOfQueue(new CameraOpenTask(this));
        }

        // If the destination surface is not configured
        if(this.settings.surface == null && container != null) {
            // A preview exists only when the camera has no output surface and a container is
            // given; its touch listener routes gestures to the mode.
            preview = this.settings.usesTexture ? new TexturePreview() : new SurfacePreview();
            preview.setup(this.context, this.settings.useAutoFit, touchListener);
            final ViewGroup viewGroup = container;
            // In case that auto center option is active (default settings false).
            if (this.settings.useAutoFit) {
                // A FrameLayout is centred by gravity, and any other container gets RelativeLayout
                // params centred in the parent; both fill the container.
                ViewGroup.MarginLayoutParams params;
                if (viewGroup instanceof FrameLayout) {
                    FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params = params1;
                    params1.gravity = Gravity.CENTER;
                } else {
                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    params = params1;
                    params1.addRule(RelativeLayout.CENTER_IN_PARENT);
                }
                viewGroup.addView(preview.getView(), params);
            } else {
                container.addView(preview.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        } else if(this.settings.surface != null && container != null) {
            // With a caller surface there is no preview view, so the container itself receives
            // touches.
            container.setOnTouchListener(touchListener);
        }

        final Set<ProgressOverlayContract> overlays = this.settings.overlays;

        if(this.container != null) {
            if (AppUtils.isMainThread()) {
                inflateOverlays(this.container, overlays);

            } else {
                // Off the main thread inflation is posted with a read-only view of the overlay
                // set.
                mainHandler.post(new CameraListenerTask(this, Collections.unmodifiableSet(overlays)));
            }
        }
    }

    public boolean hasCameraPermission() {
        // open refuses to build a camera unless this is true.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static Preview getPreview(SimpleLansatorCamera camera) {
        // Null when the camera writes to a caller surface or has no container.
        return camera.preview;
    }


    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returns true without a detector so the view keeps delivering the gesture's later
            // events.
            if(settings.mode != null && settings.mode.getGestureDetector() != null)
                return settings.mode.getGestureDetector().onTouchEvent(motionEvent);
            else
                return true;
        }
    };


    /**
     * Callback for touch updates
     */
    public final void notifyExposure(float x, float y, boolean focus, boolean exposure) {
        // Overlays receive x, y, focus and exposure in that order.
        dispatch(FocusOverlay.SHOW_FOCUS, x, y, focus, exposure);
    }

    /**
     * Forwards an event to all configured overlays.
     */
    public final void dispatch(OverlayEvent event, Object... args) {
        // The set is shared with the caller's Settings2, so overlays added there after
        // construction also receive events.
        for(ProgressOverlayContract overlay : settings.overlays) {
            overlay.onEvent(event, args);
        }
    }


    public RecorderCallback focusListener = new RecorderCallback() {
        public void onFocusComplete(boolean b, String error) {
            // Cleared whatever the focus result.
            focusing = false;

            final CameraSettings settings = SimpleLansatorCamera.this.settings.zoomControl;
        }
    };


    public boolean focusing;

    public void handleExposure(MotionEvent motionEvent) {
        if (camera == null) {
            return;
        }
        // A status of 1 stops here with a debug log and sets nothing.
        if(getCameraState() == 1) {
            AppUtils.logDebug("SimpleLansatorCamera", "Setting exposure not possible on Camera 1");
            return;
        }

        try {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            // Long press path: sets the focus point and tells overlays both focus and exposure.
            camera.setFocusPoint(x, y);
            notifyExposure(x, y, true, true);
        } catch (Exception e) {
            AppUtils.logError("SimpleLansatorCamera", "Setting exposure failed: " + e.getMessage());
        }
    }

    public SessionCallback sessionCallback = new SessionCallback() {};

    @SuppressLint("WrongConstant")
    public int getCameraState() {
        final Recorder c = camera;

        // -1 without a camera, so the checks for 1 and 2 in the handlers both fail.
        if (c == null) {
            return -1;
        } else {
            return c.getStatus();
        }
    }

    public final void inflateOverlays(ViewGroup container, Set<ProgressOverlayContract> overlays) {
        // Only InflatableOverlay entries get a view, and createView is asked to attach it to the
        // container.
        final LayoutInflater inflater = LayoutInflater.from(context);

        for(ProgressOverlayContract overlay : overlays) {
            if(overlay instanceof InflatableOverlay) {
                ((InflatableOverlay) overlay).createView(inflater, container, true);
            }
        }
    }

    public void handleFocusAndExposure(MotionEvent motionEvent) {
        if (camera == null) {
            return;
        }
        try {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            // Double tap path: status 2 sets a zoom point and reports focus only; any other status
            // sets an exposure point and reports neither flag.
            if(getCameraState() == 2) {
                camera.setZoomPoint(x, y);
                notifyExposure(x, y, true, false);
            } else {
                camera.setExposurePoint(x, y);
                notifyExposure(x, y, false, false);
            }


        } catch (Exception e) {
            AppUtils.logError("SimpleLansatorCamera", "Setting exposure and focus failed: " + e.getMessage());
        }
    }


    public void handleFocus(MotionEvent motionEvent) {

        if (camera == null) {
            return;
        }
        try {
            float x = motionEvent.getX();
            float y = motionEvent.getY();

            // Single tap path: sets the exposure point and reports neither focus nor exposure.
            camera.setExposurePoint(x, y);
            notifyExposure(x, y, false, false);
        } catch (Exception e) {
            AppUtils.logError("SimpleLansatorCamera", "Setting the focus failed: " + e.getMessage());
        }
    }


    public CameraCallback recordingCallback = new CameraCallback() {
    };


    public class TexturePreview implements Preview {

        public TextureView textureView;

        @Override
        public View getView() {
            return textureView;
        }

        @Override
        public void setup(Context context, boolean useAutoFit, View.OnTouchListener touchListener) {
            textureView = useAutoFit ?  new AutoFitTextureView(context) : new TextureView(context);

            // Both preview kinds use the same view id.
            textureView.setId(ViewIds.simple_lansator_camera_camera_preview);
            textureView.setSurfaceTextureListener(surfaceListener);
            textureView.setOnTouchListener(touchListener);
        }
        @Override
        public void attachTo(CameraBuilder builder) {
            builder.setTexture(textureView);
        }


        /**
         * Field initialisers run when the preview is constructed, so the listener exists before
         * setup registers it.
         */
        public TextureView.SurfaceTextureListener surfaceListener = new SurfaceTextureCallback(this);
    }

    public class SurfacePreview implements Preview {

        public SurfaceView surfaceView;

        @Override
        public View getView() {
            return surfaceView;
        }

        @Override
        public void setup(Context context, boolean useAutoFit, View.OnTouchListener touchListener) {
            surfaceView = useAutoFit ? new AutoFitSurfaceView(context) : new SurfaceView(context);
            surfaceView.setId(ViewIds.simple_lansator_camera_camera_preview);
            surfaceView.getHolder().addCallback(surfaceCallback);
            surfaceView.setOnTouchListener(touchListener);
            surfaceView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void attachTo(CameraBuilder builder) {
            // Passes width and height as they currently stand; both start as null.
            builder.setSurface(surfaceView, width, height);
        }

        public Integer width, height;
        public SurfaceHolder.Callback surfaceCallback = new SurfaceCallback(this);
    }

    public final void applySettings() {
        if(camera == null) {
            return;
        }


        // Reads the config for the current facing to learn flash support and, further down, the
        // supported image formats.
        final CameraConfig config = camera.createConfig(cameraFacing);

        if (config != null) {
            autoExposure = (Boolean) config.characteristics.get(CameraConfig.FLASH_SUPPORTED);
        } else {
            autoExposure = false;
        }

        // pending can only go from true to false here.
        if (pending) {
            pending = isAutoExposure();
        }

        // The mode is told on every call, before the status check, so a status 1 camera still
        // reaches it.
        settings.mode.onRecorderReady(camera, recorder);

        // Recorder settings are not applied on Camera 1
        if (camera.getStatus() == 1) {
            return;
        }

        final Recorder cam = camera;

        if (cam != null) {
            // Reuses the config from above; a second lookup happens only when the first returned
            // null.
            final CameraConfig cc = config == null ? cam.createConfig(cameraFacing) : config;
            final ParameterBuilder rsb = new RecorderSettings.RecorderSettingsBuilder();


            if(cc != null) {
                // The size follows the current facing: front uses frontSize, back uses backSize,
                // and a null size adds nothing.
                if(cameraFacing == Recorder.CameraFacing.FRONT_CAMERA && frontSize != null) {
                    rsb.parameters.put(RecorderSettings.REQUESTED_SIZE, frontSize);
                } else if(cameraFacing == Recorder.CameraFacing.BACK_CAMERA && backSize != null){
                    rsb.parameters.put(RecorderSettings.REQUESTED_SIZE, backSize);
                }

                if(settings.imageFormat != RecorderSettings.DEFAULT_IMAGE_FORMAT) {
                    // A non-default format is requested only if it appears in this list; otherwise
                    // the recorder keeps its default format.
                    final Integer[] types = (Integer[]) cc.characteristics.get(CameraConfig.SUPPORTED_IMAGE_FORMATS);

                    if(types != null && types.length > 0) {
                        for (Integer type : types) {
                            if (Objects.equals(type, settings.imageFormat)) {
                                rsb.parameters.put(RecorderSettings.IMAGE_FORMAT, settings.imageFormat);
                                break;
                            }
                        }
                    }
                }
            }

            // Caller parameters are put last, after size and format.
            for(Pair<TypedKey, Object> request : settings.requestParams) {
                rsb.parameters.put(request.first, request.second);
            }

            cam.applySettings(new RecorderSettings(rsb.parameters, null));
        }
    }


    public boolean open() {
        // Without permission nothing is built.
        if (!hasCameraPermission()) {
            // camera does not have permission to start
            return false;
        }

        // An already open camera also returns false, so release must run before reopening.
        if ((camera == null)) {
            try {
                try {
                    SdkState.getInstance().ensureReady();

                    final CameraBuilder settings = new CameraBuilder();

                    // A preview view becomes the target when present; otherwise the caller's
                    // surface and size form a PreviewTarget.
                    if(preview != null)
                        preview.attachTo(settings);
                    else {
                        AppUtils.logDebug("CameraBuilder", "Camera use Surface");
                        settings.target = new PreviewTarget(this.settings.surface, this.settings.surfaceWidth, this.settings.surfaceHeight);
                        settings.context = context;
                    }

                    if(this.settings.cameraId != null) {
                        settings.cameraId = this.settings.cameraId;
                    }

                    settings.facing = cameraFacing;

                    // Extra surfaces join the target so the configured session includes them.
                    for(Surface surfaces : this.settings.extraSurfaces)
                        settings.target.surfaces.add(surfaces);

                    settings.fullscreen = this.settings.fullscreen;

                    camera = settings.build();

                    // Auto-fit and the control listener apply only when the builder returned a
                    // LansatorCamera2Impl.
                    if(this.settings.useAutoFit && camera instanceof LansatorCamera2Impl) {
                        ((LansatorCamera2Impl) camera).setAutoFit(this.settings.useAutoFit);
                    }

                    if(this.settings.focusOverlayEnabled && camera instanceof LansatorCamera2Impl) {
                        ((LansatorCamera2Impl)camera).setControlListener(new LansatorCameraControl.Listener() {});
                    }

                    // The recorder and camera are linked both ways before any settings are
                    // applied.
                    if(this.settings.sharedRecorder)
                        camera.getSession().recorder = recorder;
                    else
                        camera.setRecorder(recorder);
                    recorder.setCamera(camera);

                    this.settings.cameraId = settings.cameraId;
                } catch (BaseException baseException) {
                    AppUtils.logError("SimpleLansatorCamera", "Failed to open camera. Check permissions or if it is already open");
                    return false;
                }

                try {
                    // Recording mode and session config reach the recorder before applySettings,
                    // and applySettings runs before the camera opens.
                    if(this.settings.orientation != null)
                        recorder.setRecordingMode(this.settings.orientation);
                    recorder.setSessionConfig(this.settings.sessionConfig);
                    applySettings();
                    camera.open(cameraFacing, focusListener);
                    recorder.setProfile(recordingCallback);
                    recorder.setSessionCallback(sessionCallback);
                } catch (RecorderException e) {
                    // On a recorder failure the half-built camera is released and cleared so a
                    // later open starts fresh.
                    if(camera != null)
                        camera.release();
                    camera = null;
                    AppUtils.logError("SimpleLansatorCamera", "Failed to open camera. Check permissions or if it is already open");
                    return false;
                }
            } catch (NullPointerException e) {
                // A NullPointerException from either block is handled the same way.
                if(camera != null)
                    camera.release();
                camera = null;
                AppUtils.logError("SimpleLansatorCamera", "Failed to open camera. Check permissions or if it is already open");
                return false;
            }
            // Reached only after every step succeeded.
            if(this.settings.openListener != null) {
                this.settings.openListener.onOpened();
            }
        } else {
            return false;
        }

        return true;
    }


    public void release() {
        // Camera and recorder are released together; clearing camera lets open build a new one.
        if (camera != null) {
            camera.release();
            recorder.release();
            camera = null;
        }

        if (settings != null) {
            // These objects come from the caller's settings through the shallow copy, so the
            // caller's own surface texture and surface are released.
            if (settings.surfaceTexture != null) {
                settings.surfaceTexture.release();
            }

            if (settings.surface != null) {
                settings.surface.release();
            }
        }
    }

}
