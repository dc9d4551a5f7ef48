/*
 * Base activity for a camera screen that captures a motion sequence into a JPEG under the public
 * pictures folder and saves it along with the latest location. onCreate wires views and requests
 * permissions. The subclass reports its preview surface through onSurfaceCreated, which opens a
 * Camera API 1 or 2 implementation, applies capture parameters and starts the preview. Clicks,
 * volume or camera keys and tap-to-focus gestures then drive capture, stop, lens switching and
 * zoom. The focusing and exposing flags, waitingForPermission, zoomLevel and previewSizes are
 * shared across these callbacks, and static helpers expose private members to code outside the
 * class.
 */
package com.beltevik.lansator.camera.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.activities.BaseActivity;
import com.beltevik.lansator.services.location.LansatorLocationBackgroundService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.ThreadMode;

import unnamed.FocusResetTask;
import unnamed.MotionDataTask;
import unnamed.ToastTask;
import unnamed.ShutterTouchListener;
import unnamed.CameraCallbackImpl;
import unnamed.GestureListenerImpl;
import unnamed.ZoomSetupTask;
import unnamed.ErrorTask;
import unnamed.BackgroundWorkTask;
import unnamed.UiUpdateTask;
import unnamed.PhotoTakenTask;
import unnamed.UiHandler;
import unnamed.SensorHelper;
import unnamed.OrientationManager;
import unnamed.LocationRetrievedEvent;
import unnamed.AppSettings;
import unnamed.PermissionHelper;
import unnamed.CameraReadyListener;
import unnamed.LocationInfo;
import unnamed.SensorSettings;
import app.shared.base.logging.Logger;
import unnamed.LocationStore;
import unnamed.CameraConfig;
import unnamed.CameraStateListener;
import unnamed.CameraSession;
import unnamed.Camera;
import unnamed.CameraMode;
import unnamed.RotationDirection;
import unnamed.CameraEventListener;
import unnamed.CameraCharacteristics;
import unnamed.CameraException;
import unnamed.CameraKeys;
import unnamed.CameraParamsBuilder;
import unnamed.FocusMode;
import unnamed.MotionDataEvent;
import unnamed.MotionData;
import unnamed.CameraUiListener;
import unnamed.Camera1Impl;
import unnamed.Camera2Impl;
import unnamed.Camera2Support;
import unnamed.FeatureFlags;
import unnamed.DisabledComponentException;
import unnamed.DebugLog;
import unnamed.DeviceInfo;
import unnamed.CameraOpenException;
import unnamed.CameraParamKey;
import unnamed.Subscribe;

public abstract class BaseCameraActivity extends BaseActivity implements View.OnClickListener,View.OnSystemUiVisibilityChangeListener, CameraReadyListener, CameraEventListener, CameraUiListener {

    private static final String logTag = BaseCameraActivity.class.getSimpleName();
    /**
     * Public mutable switch; when true, exceptions caught in openCamera and onClick also print
     * their stack traces.
     */
    public static boolean debug = true;
    /**
     * Resolved once when the class loads; takePhoto creates a "Fyuses/" subfolder under it for
     * each capture.
     */
    private static File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    /**
     * Toggled by switchCamera and passed to camera.start, getCharacteristics and the CameraConfig
     * built in openCamera.
     */
    protected int cameraMode = CameraMode.BACK;
    public Camera camera;
    public GestureDetector gestureDetector;
    public AppSettings appSettings;
    public ImageView shutterButton;
    public SensorSettings sensorSettings;
    private CameraConfig cameraConfig;
    private PermissionHelper permissionHelper;
    private CameraStateListener cameraCallback;
    private SensorHelper sensorHelper;
    //views
    private ImageView switchCameraButton;
    private RelativeLayout zoomLayout;
    /**
     * Holds only the height of each supported preview Size, filled by configureCaptureOptions and
     * reset to null by switchCamera; its length is the modulus used in selectPreviewSize.
     */
    private List<Integer> previewSizes; // list of supported preview sizes
    private boolean exposing = false; // is the camera exposing on that specific point
    private boolean focusing = false; // is the camera focusing on a specific point
    private CameraSession<?> cameraSession = null;
    private int zoomLevel = -1; // - 1 means use the default
    /**
     * Posted to the decor view only after the last pending focus or exposure result arrives, so a
     * combined tap posts it once.
     */
    private final Runnable resetFocusRunnable = new FocusResetTask(this);
    private final UiHandler uiHandler = new UiHandler(this);
    /**
     * Set when openCamera returns early for lack of permissions; onPermissionResult clears it and
     * retries the open once.
     */
    private boolean waitingForPermission = false;
    /**
     * Written from the event bus on a background thread by onEvent and read by recordLocation;
     * null until the first location event arrives.
     */
    private LocationInfo locationInfo;

    /**
     * Static helpers from here on give code outside this class access to private fields and
     * methods of a given instance.
     */
    public static void setFullscreen(AppCompatActivity activity) {
        applyImmersiveFlags(activity);
    }

    public static void launchBackgroundWork(BaseCameraActivity base_camera_activity){
        base_camera_activity.startBackgroundWork();
    }

    /**
     * Disables the shutter while the tapped point is metered; passes false to onFocusPointSet,
     * while the exposure and combined variants pass true.
     */
    public static void onFocusTouchDown(BaseCameraActivity base_camera_activity, MotionEvent motionEvent){
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        base_camera_activity.focusing = true;
        base_camera_activity.shutterButton.setEnabled(false);
        base_camera_activity.camera.setFocusPoint(x, y);
        base_camera_activity.onFocusPointSet(x, y, false);
    }

    public static void showMessage(BaseCameraActivity base_camera_activity, String text){
        base_camera_activity.showToast(text);
    }

    public static void stopCameraFromActivity(BaseCameraActivity base_camera_activity) throws CameraException {
        base_camera_activity.stopCamera();
    }

    /**
     * Only the exposing flag is set, so onExposureResult alone decides whether the focus reset is
     * posted.
     */
    public static void onExposureTouchDown(BaseCameraActivity base_camera_activity, MotionEvent motionEvent){
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        base_camera_activity.exposing = true;
        base_camera_activity.shutterButton.setEnabled(false);
        base_camera_activity.camera.setExposurePoint(x, y);
        base_camera_activity.onFocusPointSet(x, y, true);
    }

    /**
     * Stores whatever location was last received under the given file name; this can be null if no
     * LocationRetrievedEvent has arrived yet.
     */
    public static void recordLocation(BaseCameraActivity base_camera_activity, String file_name){
        Logger.debug(logTag, "mLocationInfo: " + base_camera_activity.locationInfo);
        LocationStore.save(file_name, base_camera_activity.locationInfo);
    }

    public static void postUiUpdate(BaseCameraActivity base_camera_activity){
        base_camera_activity.runOnUiThread(new UiUpdateTask(base_camera_activity));
    }

    /**
     * Both flags are raised, so whichever result callback arrives second is the one that posts
     * resetFocusRunnable.
     */
    public static void onFocusAndExposureTouchDown(BaseCameraActivity base_camera_activity, MotionEvent motionEvent){
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        base_camera_activity.focusing = true;
        base_camera_activity.exposing = true;
        base_camera_activity.shutterButton.setEnabled(false);
        base_camera_activity.camera.setFocusAndExposurePoint(x, y);
        base_camera_activity.onFocusPointSet(x, y, true);
    }

    public static CameraSession getCameraSession(BaseCameraActivity base_camera_activity){
        return base_camera_activity.cameraSession;
    }

    public static List getPreviewSizes(BaseCameraActivity base_camera_activity){
        return base_camera_activity.previewSizes;
    }

    public static int getZoomLevel(BaseCameraActivity base_camera_activity){
        return base_camera_activity.zoomLevel;
    }

    public static ImageView getSwitchCameraButton(BaseCameraActivity base_camera_activity){
        return base_camera_activity.switchCameraButton;
    }

    public static SensorHelper getSensorHelper(BaseCameraActivity base_camera_activity){
        return base_camera_activity.sensorHelper;
    }

    public static String getLogTag(){
        return logTag;
    }

    /**
     * Order matters: injection runs before appSettings is read below, and the views must exist
     * before listeners are attached.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppController appController = AppController.getInstance();
        appController.getComponent().inject(this);

        // The subclass layout must contain switchCameraBtn, bottom and buttonLayout, otherwise
        // findViewById returns null and the listener calls below throw.
        setContentView(getLayoutId()); // will set a content view
        applyImmersiveFlags((AppCompatActivity) this);

        // The camera and storage rationales share one string; the results of the three-permission
        // request come back through onPermissionResult and onPermissionDenied.
        permissionHelper = new PermissionHelper(this);
        permissionHelper.listener = this;
        permissionHelper.addRationale(Manifest.permission.CAMERA, R.string.permission_required_camera);
        permissionHelper.addRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_required_camera);
        permissionHelper.requestPermissions(new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION
        });

        // switch camera
        switchCameraButton = (ImageView) findViewById(R.id.switchCameraBtn);
        switchCameraButton.setOnClickListener(this);

        // zooming
        zoomLayout = (RelativeLayout) findViewById(R.id.bottom);
        zoomLayout.setOnClickListener(this);

        // capture button
        shutterButton = (ImageView) findViewById(R.id.buttonLayout); // button which starts the recording
        // The tag is keyed by the view's own id, which is how onClick reads it back with
        // view.getTag(viewId) and casts it to boolean.
        shutterButton.setTag(R.id.buttonLayout, true); // 'true' means the next click starts a capture
        // Click mode sends shutter taps to onClick; otherwise ShutterTouchListener handles raw
        // touches.
        if (appSettings.isClickToCaptureEnabled()) {
            shutterButton.setOnClickListener(this);
        } else {
            shutterButton.setOnTouchListener(new ShutterTouchListener(this));
        }

        //disable until onCameraReady is called
        shutterButton.setEnabled(false);
        // Kept in a field so the same instance can be added in openCamera and removed in
        // onSurfaceDestroyed.
        final CameraCallbackImpl callbackImpl = new CameraCallbackImpl(this);
        this.cameraCallback = callbackImpl;
        sensorHelper = new SensorHelper(this);
        gestureDetector = new GestureDetector(this.getApplicationContext(), new GestureListenerImpl(this));


        // initialize
        initViews();
        initListeners();
        // Paired with unregister in onStop and register again in onRestart.
        AppController.eventBus.register(this);
    }

    /**
     * Runs only for Camera API 2. A first pass records preview heights (for example sizes
     * 1920x1080 and 1280x720 give [1080, 720]) and refreshes zoom controls. A second pass builds
     * capture params: a preview size chosen by zoomLevel, auto focus on center and corners when
     * supported, and save-all-frames off. It then hands them to the camera and installs the system
     * UI listener.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) private void configureCaptureOptions() {
        if (camera.getCameraVersion()==1) {
            return; // if using Camera API 1 then there are no capture options
        }
        final CameraCharacteristics characteristics = camera.getCharacteristics(cameraMode);
        if (characteristics != null) {
            final Size[] previewSizes = characteristics.get(CameraCharacteristics.PREVIEW_SIZES);
            this.previewSizes = new ArrayList<>();
            for (Size previewSize : previewSizes) {
                this.previewSizes.add(previewSize.getHeight());
            }
            setupZoomControls();
        }
        final CameraCharacteristics cameraOptions = camera.getCharacteristics(cameraMode);
        CameraParamsBuilder builder = new CameraParamsBuilder();
        // configure the camera for saving a Lansator
        if (cameraOptions != null){
            // Pick only one preview size using the zoom level
            builder = selectPreviewSize(builder, cameraOptions.get(CameraCharacteristics.PREVIEW_SIZES));

            Integer[] affines = cameraOptions.get(CameraCharacteristics.AF_MODES);

            // The loop keeps scanning after a match; a repeated AUTO entry only sets the same two
            // values again.
            if (affines != null && affines.length > 0) {
                for (Integer i:affines){
                    if (Objects.equals(i, CameraKeys.AF_MODE_AUTO)) {
                        // AUTO_FOCUS mode with the Center and the Corners as the Focus Points
                        builder.set(CameraKeys.AF_MODE, CameraKeys.AF_MODE_AUTO);
                        builder.set(CameraKeys.FOCUS_AREA, FocusMode.CENTER_AND_CORNERS);
                        // We can enter more modes like auto exposure etc. here
                    }
                }
            }
        }

        builder.set(new CameraParamKey("com.beltevik.sdk.capture.saveallframes"), false); // We don't want to save all frames so this is false.

        // Applied before camera.start in openCamera; after a lens switch or zoom tap they are
        // applied to a camera that is already running.
        camera.setCaptureParams(builder.build());

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
    }

    /**
     * Sends empty message 10 to uiHandler after 2000 ms when the INVISIBLE bit is clear in the
     * reported flags.
     */
    @Override public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.INVISIBLE) == 0) {
            uiHandler.sendEmptyMessageDelayed(10, 2000L);
        }
    }

    /**
     * With the default zoomLevel of -1 no PREVIEW_SIZE is set and the camera keeps its default.
     * Otherwise index = zoomLevel mod heights count, and that entry's width is the target. Entries
     * from index 1 on are scanned and the last one with that width wins, falling back to entry 0.
     * Example: sizes [1920x1080, 1280x720, 1280x960] with zoomLevel 4 give index 1 and width 1280;
     * i=1 and i=2 both match, so 1280x960 is chosen.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) private CameraParamsBuilder selectPreviewSize(CameraParamsBuilder builder, Size[] previewSizes) {
        if (previewSizes != null && previewSizes.length > 0) {
            Size selectedPreviewSize = previewSizes[0];
            if (zoomLevel >= 0) {
                int selectedHeight = previewSizes[zoomLevel % this.previewSizes.size()].getWidth();
                for (int i = 1; i < previewSizes.length; i++) {
                    if (previewSizes[i].getWidth() == selectedHeight) {
                        selectedPreviewSize = previewSizes[i];
                    }
                }
                builder.set(CameraKeys.PREVIEW_SIZE, selectedPreviewSize);
            }
        }
        return builder;
    }

    /**
     * The subclass calls this once its preview surface exists; createCameraConfig must already be
     * able to return that surface.
     */
    protected final void onSurfaceCreated() {
        openCamera();
    }

    /**
     * Camera and storage permissions are both required to open; location is not, and a missing
     * grant defers the open until onPermissionResult.
     */
    private void openCamera() {
        if (!permissionHelper.isGranted(Manifest.permission.CAMERA)
            || !permissionHelper.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            waitingForPermission = true;
            return;
        }

        Logger.info(logTag, "Surface created. Good to go for the API, SDK Version : " + DeviceInfo.getSdkVersion());

        try {
            try {
                this.cameraConfig = createCameraConfig();
                // Overrides whatever mode the subclass config carried with the activity's current
                // lens.
                this.cameraConfig.cameraMode = cameraMode;
                final CameraConfig config = this.cameraConfig;
                // The feature flag is checked before any camera object is built.
                if (FeatureFlags.getInstance().isComponentDisabled("camera")) {
                    throw new DisabledComponentException("camera component is disabled.");
                }
                if (config.previewSurface == null) {
                    throw new IllegalStateException("Preview surface has not been set yet.");
                }
                // choose Camera API 2 only when it supports the requested camera
                if (config.cameraVersion != 1 && config.cameraVersion != 2) {
                    config.cameraVersion = Camera2Support.isAvailable()
                            && (Camera2Support.isBackCameraSupported() && Camera2Support.isFrontCameraSupported()
                            || config.cameraMode == CameraMode.BACK && Camera2Support.isBackCameraSupported()
                            || config.cameraMode == CameraMode.FRONT && Camera2Support.isFrontCameraSupported()) ? 2 : 1;
                }
                final int cameraVersion = config.cameraVersion;
                final Camera newCamera;
                switch (cameraVersion) {
                    case 1:
                        DebugLog.debug(CameraConfig.TAG, "Using Camera API 1 Implementation");
                        newCamera = new Camera1Impl(DeviceInfo.getContext(), config.previewSurface, 1);
                        break;
                    case 2: {
                        // A config that forces version 2 skips the check above, so availability is
                        // tested again here.
                        if (!Camera2Support.isAvailable()) {
                            throw new CameraException("Insufficient Support for Camera2. Requires Android API 21 or higher, and Camera2 device level support to be LIMITED or FULL ");
                        }
                        DebugLog.debug(CameraConfig.TAG, "Using Camera API 2 Implementation");
                        final Camera2Impl camera2 = new Camera2Impl(DeviceInfo.getContext(), config.previewSurface, 2);
                        newCamera = camera2;
                        camera2.settings = config.camera2Settings;
                        break;
                    }
                    default:
                        throw new CameraException("Unknown camera version: " + cameraVersion);
                }
                // The field changes only after construction succeeds, so a thrown exception leaves
                // the previous camera object in place.
                camera = newCamera;
            } catch (CameraOpenException e) {
                e.printStackTrace();
                showToast(e.getMessage());
                finish();
                return;
            }

            Log.d(logTag, "initLansatorCamera cameraVersion: " + camera.getCameraVersion());

            if (camera.getCameraVersion() == 2){
                configureCaptureOptions();
            }

            // we want to run in lansator mode
            camera.start(cameraMode, this);
            camera.addCameraListener(cameraCallback);
            cameraSession = camera.getSession();
            onCameraStarted();
        } catch (CameraException | NullPointerException e) {
            if (camera != null) {
                camera.release();
            }
            finish();
            showToast("Failed to open camera. Check permissions or if it is already open");
            if (BaseCameraActivity.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The camera field is kept after release; the next onSurfaceCreated builds and assigns a new
     * instance.
     */
    protected final void onSurfaceDestroyed() {
        Logger.info(logTag, "Surface destroyed");
        if (camera != null) {
            camera.release();
            camera.removeCameraListener(cameraCallback);
        }
    }


    /**
     * Only recording is stopped here, and a failure is just printed; the camera itself is released
     * in onSurfaceDestroyed.
     */
    @Override protected void onPause() {
        super.onPause();
        Logger.info(logTag, "onPause()");
        try {
            stopCamera();
        } catch (CameraException e) {
            e.printStackTrace();
        }
        OrientationManager.getInstance().pause();
    }

    @Override protected void onStop() {
        super.onStop();
        Logger.info(logTag, "onStop()");
        // Registration happens in onCreate and again in onRestart, so location events resume
        // when the activity returns.
        AppController.eventBus.unregister(this);
        // Stops location updates; they start again when onResume's location request is granted
        // through onPermissionResult.
        LansatorLocationBackgroundService.stop(this);
    }

    @Override protected void onRestart() {
        super.onRestart();
        AppController.eventBus.register(this);
    }

    /**
     * Stops recording once more in case onPause did not finish it, then closes the permission
     * helper, whose IOException is only printed.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        Logger.info(logTag, "onDestroy()");
        try {
            stopCamera();
        } catch (CameraException e) {
            e.printStackTrace();
        }
        if (permissionHelper != null) {
            try {
                permissionHelper.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Final so subclasses cannot skip re-enabling the shutter that onCreate and the touch-down
     * helpers disable.
     */
    @Override public final void onCameraReady() {
        Logger.info(logTag, "Camera Ready. Good to go for recording");
        shutterButton.setEnabled(true);
    }

    /**
     * Clears focusing and posts the reset only if no exposure result is pending. Example: after a
     * combined tap, the focus result arrives while exposing is true, so nothing is posted until
     * onExposureResult.
     */
    @Override public final void onFocusResult(boolean cameraFocused, String message) {
        Logger.info(logTag, "Camera has focus on the tapped focus area : " + cameraFocused);
        showToast("Focused : " + (cameraFocused ? "YES" : "NO"));
        focusing = false;
        if (exposing != true) {
            getWindow().getDecorView().post(resetFocusRunnable);
        }
    }

    @Override public final void onExposureResult(boolean cameraExposed, String message) {
        showToast("Exposed : " + (cameraExposed ? "YES" : "NO"));
        exposing = false;
        if (focusing != true) {
            getWindow().getDecorView().post(resetFocusRunnable);
        }
    }

    /**
     * A CameraException from switch or zoom releases the camera, finishes the activity and shows
     * an ErrorTask; exceptions in the shutter branch only produce a toast.
     */
    @Override public void onClick(View view) {
        int viewId = view.getId();
        try {
            switch (viewId) {
                case R.id.buttonLayout:
                    try {
                        // A tag of true starts a capture and any other value stops recording; a
                        // missing tag fails the unboxing and ends up in the toast.
                        final boolean recording = (boolean) view.getTag(viewId);
                        if (recording) {
                            takePhoto();
                        } else {
                            // stop all recording
                            stopCamera();
                        }
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }
                    break;
                case R.id.switchCameraBtn:
                    switchCamera();
                    break;
                case R.id.bottom:
                    // Zoom needs an opened API 2 camera. The first tap moves zoomLevel from -1 to
                    // 0, which turns on preview size selection, and later taps wrap through the
                    // sizes by modulus. setupZoomControls can run twice per tap because
                    // configureCaptureOptions also calls it.
                    if (cameraConfig != null && camera.getCameraVersion() == 2) {
                        zoomLevel += 1;
                        configureCaptureOptions();
                        setupZoomControls();
                    }
                    break;
            }

        } catch (CameraException e) {
            if (camera != null) {
                camera.release();
            }
            finish();
            final String message = e.getMessage();
            runOnUiThread(new ErrorTask(this, message));
            if (BaseCameraActivity.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posting to zoomLayout runs ZoomSetupTask on the UI thread after pending layout work, and
     * only when zoom is enabled in settings.
     */
    private void setupZoomControls() {
        if (appSettings.isZoomEnabled()) {
            zoomLayout.post(new ZoomSetupTask(this));
        }
    }

    /**
     * Starts a new thread on every call; onKeyDown limits this to the first press of a key, not
     * its repeats.
     */
    private void startBackgroundWork() {
        Runnable runnable = new BackgroundWorkTask(this);
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Sets a 360-frame counter-clockwise motion about axis (0, 0, 1), names the file fy-<current
     * millis>.jpg in the Fyuses folder, starts recording with this activity as listener, then runs
     * PhotoTakenTask on the UI thread.
     */
    public final void takePhoto() throws CameraException {
        float rotation[] = new float[3];
        rotation[0] = 0;
        rotation[1] = 0;
        rotation[2] = 1;
        int frames = 360;
        camera.setMotionParams(frames, rotation, RotationDirection.COUNTERCLOCKWISE);
        final File dir = new File(picturesDir, "Fyuses/");
        dir.mkdirs();
        String filename = dir.getAbsolutePath() + "/fy-" +
                System.currentTimeMillis() + ".jpg";
        final File file = new File(filename);
        camera.startRecording(this, file);
        runOnUiThread(new PhotoTakenTask(this));
    }

    /**
     * Clears previewSizes so configureCaptureOptions rebuilds it for the new lens; the camera is
     * restarted without being released.
     */
    protected void switchCamera() throws CameraException {
        cameraMode = (cameraMode == CameraMode.BACK) ? CameraMode.FRONT : CameraMode.BACK;
        previewSizes = null;
        camera.start(cameraMode, this);
        configureCaptureOptions();
    }

    /**
     * No-op while no camera exists; a stop failure is printed and rethrown as a new
     * CameraException that keeps the original as its cause.
     */
    private void stopCamera() throws CameraException{
        if (camera != null) {
            try {
                camera.stopRecording();
            } catch (CameraException e) {
                e.printStackTrace();
                throw new CameraException(e.getMessage(), e);
            }
        }
    }

    /**
     * May arrive off the UI thread, so the data is handed to MotionDataTask through runOnUiThread.
     */
    @Override public final void onMotionDataEvent(MotionDataEvent event) {
        Logger.debug(logTag, "onMotionDataEvent() : " + event);
        MotionData data = event.data;
        runOnUiThread(new MotionDataTask(this, data));
    }

    /**
     * Callable from any thread because the toast is posted to the UI thread.
     */
    private void showToast(String message) {
        runOnUiThread(new ToastTask(this, message));
    }

    /**
     * The helper sees the results first so its onPermissionResult callbacks fire before the base
     * class handles them.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override protected void onResume() {
        super.onResume();
        // Asks for fine location on every resume, which restarts the location service through
        // onPermissionResult after onStop stopped it.
        permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, false, false);
        OrientationManager.getInstance().resume();
    }

    /**
     * Returns true only for the location permission. A camera or storage result reopens the camera
     * only when all permissions are held and an open was deferred, and clearing the flag first
     * keeps the open from running twice.
     */
    @Override public final boolean onPermissionResult(String permission, boolean allPermissionsAcquired) {
        boolean passed = false;
        if (Manifest.permission.CAMERA.equals(permission)) {
            if (allPermissionsAcquired && waitingForPermission) {
                waitingForPermission = false;
                openCamera();
            }
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            if (allPermissionsAcquired) {
                LansatorLocationBackgroundService.start(this);
            }
            passed = true;
        } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            if (allPermissionsAcquired && waitingForPermission) {
                waitingForPermission = false;
                openCamera();
            }
        }
        return passed;
    }

    /**
     * Only camera or storage denials reach the subclass; a location denial is ignored.
     */
    @Override public final void onPermissionDenied(String permission) {
        if (Manifest.permission.CAMERA.equals(permission) || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            onPermissionsChanged();
        }
    }

    /**
     * Runs on an event bus background thread and keeps the previous location when the event or its
     * location is null.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(LocationRetrievedEvent event) {
        if (event != null && event.location != null) {
            this.locationInfo = event.location;
            Logger.debug(logTag, "EventLocationRetrieved " + event.location);
        }
    }

    /**
     * Volume, camera and key 276 start background work on the first press, while repeats are only
     * tracked; every other key goes to the base class.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        Logger.debug(logTag, "onKeyDown: " + keyCode);

        boolean handedKey = false;
        if (!isVolumeOrCameraKey(keyCode)) {
            handedKey = super.onKeyDown(keyCode, keyEvent);
        } else {
            keyEvent.startTracking();
            try {
                if (keyEvent.getRepeatCount() != 0) {
                    // this is just auto repeating
                } else {
                    startBackgroundWork();
                }
            } catch (Exception e) {
                showToast(e.getMessage());
            }
            handedKey = true;
        }
        return handedKey;
    }

    /**
     * Releasing one of the same keys stops recording, so holding the key spans one capture; errors
     * become a toast and the key still counts as handled.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        Logger.debug(logTag, "onKeyUp: " +keyCode);
        boolean handledKey = false;
        if (!isVolumeOrCameraKey(keyCode)) {
            handledKey = super.onKeyUp(keyCode, keyEvent);
        } else {
            try {
                stopCamera();
            } catch (Exception e) {
                showToast(e.getMessage());
            }
            handledKey = true;
        }
        return handledKey;
    }

    private static boolean isVolumeOrCameraKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == 276
                || keyCode == KeyEvent.KEYCODE_CAMERA;
    }

    /**
     * The LAYOUT flags keep content laid out under the hidden system bars, and IMMERSIVE keeps
     * them hidden until the user swipes.
     */
    private static void applyImmersiveFlags(AppCompatActivity activity) {
        int systemUiFlag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                           | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                           | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                           | View.SYSTEM_UI_FLAG_IMMERSIVE
                           | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                           | View.SYSTEM_UI_FLAG_FULLSCREEN;
        activity.getWindow().getDecorView().setSystemUiVisibility(systemUiFlag);
    }

    /**
     * Must name a layout containing the three view ids looked up in onCreate.
     */
    protected abstract int getLayoutId();

    protected abstract void initViews();

    /**
     * Must set previewSurface, otherwise openCamera throws IllegalStateException and finishes the
     * activity.
     */
    protected abstract CameraConfig createCameraConfig();

    protected abstract void initListeners();

    /**
     * The third argument is false for a focus-only tap and true for exposure or combined taps.
     */
    protected abstract void onFocusPointSet(float x, float y, boolean focusAndExposure);

    public abstract void onLocationChanged(String locationInfo);

    public abstract void onZoomChanged(boolean firstPoint);

    public abstract void onZoomIn();

    public abstract void onZoomOut();

    /**
     * Called after start, listener registration and cameraSession assignment all succeed.
     */
    protected abstract void onCameraStarted();

    /**
     * Called when the camera or storage permission is denied.
     */
    public abstract void onPermissionsChanged();

    // state and events
    public abstract void onRecordStart();

    public abstract void onRecordStop();

    public abstract void onPreviewPaused();

    public abstract void onPreviewResumed();
}
