/*
 * Runs the camera screen. It finds which cameras have a 1080p or 720p recording profile, opens the
 * chosen camera on a background thread and sets its preview rate, format, picture size,
 * orientation, flash and focus. It then hands the Camera to a new CameraRecorder and
 * CameraProcessor. cameraLock keeps opening, releasing and most parameter writes on different
 * threads from interleaving. The activity's own monitor pairs "camera opened" with "preview
 * surface ready", and a fair one-permit semaphore makes cleanUp wait for recorder and processor
 * setup. Intro and tutorial clips play through a MediaPlayer on a second SurfaceView, which keeps
 * its position and audio focus across pauses.
 */
package com.beltevik.lansator.camera;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.services.location.LansatorLocationBackgroundService;
import com.beltevik.lansator.views.widgets.ChannelsGridView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.greenrobot.eventbus.ThreadMode;

import unnamed.PreviewSizeMode;
import unnamed.MediaCodecUtils;
import unnamed.ShowIntroRunnable;
import unnamed.HideLayoutRunnable;
import unnamed.HideLayoutClickListener;
import unnamed.SlideInAnimationListener;
import unnamed.SlideOutAnimationListener;
import unnamed.SlideUpAnimationListener;
import unnamed.SlideDownAnimationListener;
import unnamed.ShowUiRunnable;
import unnamed.ToggleVisibilityRunnable;
import unnamed.AutoFocusCallbackImpl;
import unnamed.ResetUiRunnable;
import unnamed.RestoreFlashRunnable;
import unnamed.TriggerAutoFocusCallback;
import unnamed.CameraOpenRunnable;
import unnamed.PreparedListener;
import unnamed.CompletionListener;
import unnamed.LayoutReadyListener;
import unnamed.VideoSizeChangedListener;
import unnamed.LoadPreferencesTask;
import unnamed.UnlockExposureRunnable;
import unnamed.UnlockWhiteBalanceRunnable;
import unnamed.ShowToastRunnable;
import unnamed.UpdateUiRunnable;
import unnamed.IntroClickListener;
import unnamed.DrawableAnimationListener;
import unnamed.CaptureClickListener;
import unnamed.AudioFocusListener;
import unnamed.ShowBitmapRunnable;
import unnamed.ShowNoBitmapRunnable;
import unnamed.OrientationRunnable;
import unnamed.FlipClickListener;
import unnamed.UiInitRunnable;
import unnamed.GestureListener;
import unnamed.StartPreviewRunnable;
import unnamed.CleanUpRunnable;
import unnamed.ShowTutorialRunnable;
import unnamed.ShutterClickListener;
import unnamed.CancelDialogListener;
import unnamed.ReleasePlayerRunnable;
import unnamed.ClearGuideRunnable;
import unnamed.HideTutorialRunnable;
import unnamed.TutorialClickListener;
import unnamed.TutorialRunnable;
import unnamed.HideIntroRunnable;
import unnamed.BatteryReceiver;
import unnamed.RecordingGuideHolder;
import unnamed.CameraHandler;
import unnamed.LoadFyuseTask;
import unnamed.CameraRecorder;
import unnamed.CameraProcessor;
import unnamed.DialogFactory;
import unnamed.GestureOverlay;
import unnamed.FyuseCallbacks;
import unnamed.AnalyticsTracker;
import unnamed.CamcorderProfileFactory;
import unnamed.PermissionEvent;
import unnamed.PreferenceStore;
import unnamed.CameraConfig;
import unnamed.PermissionManager;
import unnamed.PermissionCallbacks;
import unnamed.ViewUtils;
import unnamed.FrameSize;
import unnamed.ChannelItem;
import unnamed.FyuseItem;
import unnamed.ChannelData;
import unnamed.Analytics;
import unnamed.AppLog;
import unnamed.BitmapLoader;
import unnamed.ChannelLoader;
import unnamed.ChannelAdapter;
import unnamed.ProgressDialog;
import unnamed.EventSubscription;

/**
 * Lifecycle order matters: onCreate detects cameras and either opens one or inflates the no-camera
 * stub and stops; onResume requests permissions, starts the camera HandlerThread and registers
 * receivers; onPause or handleBackPress runs cleanUp; onStop dismisses dialogs and leaves the
 * event bus.
 */
public class CameraActivity extends BaseCameraActivity implements MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback, FyuseCallbacks, PermissionCallbacks {
    /**
     * Static, so it is shared by every instance: true from onStart until onStop of whichever
     * instance ran last.
     */
    public static boolean isStarted = false;
    /**
     * Built while the activity is constructed on the main thread, so posted runnables run there;
     * the long-press intro runnable is posted and cancelled through this one handler.
     */
    public final Handler handler = new Handler();
    /**
     * Monitor taken around camera open, release, focus changes and parameter writes, so these
     * steps on the opener thread, the UI thread and helper threads do not interleave; Java
     * monitors are reentrant, so nested blocks on it are allowed.
     */
    private final Object cameraLock = new Object();
    public boolean debugEnabled = false;
    public String logTag = "CameraActivity";
    /**
     * Facing requested for the next open: resumeCameraOpen opens the camera whose
     * CameraInfo.facing equals it. setupBackCamera and setupFrontCamera change it, and onResume
     * copies it from cameraInfo.facing.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Set by checkRotation: true only for a back camera whose sensor orientation is 270.
     */
    private boolean isReversedDevice = false;
    public boolean isRunning = true;
    public boolean initialized;
    /**
     * True after onCreate and after a tap-to-focus request; restoreContinuousFocus sets it back to
     * false.
     */
    public boolean needsFocus;
    private int displayRotation = 0;
    public boolean useBackCamera;
    public boolean orientationFlipped;
    /**
     * Held false while onResume sets things up and set true at its end; setupFrontCamera restarts
     * the encoder only while it is true.
     */
    public boolean encoderEnabled = false;
    public boolean switchingCamera;
    public boolean captureInProgress;
    public Camera camera;
    /**
     * True from the end of a successful open in resumeCameraOpen until a release clears it; it
     * gates preview start, flash writes, display orientation and tap focus.
     */
    private boolean cameraOpened;
    /**
     * Only its facing field is used: it records the side last opened so onResume can reopen the
     * same side.
     */
    public Camera.CameraInfo cameraInfo;
    public RelativeLayout focusLayout;
    /**
     * Half the side of the tap-focus square in the camera's -1000..1000 area space; initState sets
     * it to 105.
     */
    private float focusRadius;
    public ImageView focusImage;
    private int cameraId;
    public SurfaceView previewSurface;
    public ImageView flipButton;
    public View.OnClickListener flipClickListener;
    private GestureOverlay gestureOverlay;
    public RelativeLayout introLayout = null;
    public ImageView overlayImage;
    public View loadingView;
    public LinearLayout overlayLayout = null;
    public boolean controlsHidden = false;
    public boolean controlsDimmed = false;
    /**
     * -1 means no camera with that facing; detectCameras overwrites it for each match, so the
     * highest index per facing is kept.
     */
    private int backCameraId = -1;
    private int frontCameraId = -1;
    /**
     * Filled from the chosen CamcorderProfile; a height of 1080 or 1088 selects
     * PreviewSizeMode.FULL_HD, anything else HD.
     */
    private FrameSize frontFrameSize = new FrameSize(0.0, 0.0);
    private FrameSize backFrameSize = new FrameSize(0.0, 0.0);
    /**
     * Null when neither a 1080p nor a 720p profile exists for that camera; copied into
     * CameraConfig.camcorderProfile when the camera side is set up.
     */
    private CamcorderProfile frontProfile = null;
    private CamcorderProfile backProfile = null;
    public MediaPlayer mediaPlayer;
    public double previewAspectRatio;
    /**
     * Playback position saved by pausePlayback; -1 means none. resumePlayback seeks only when it
     * is above 0 and then resets it to -1.
     */
    private int seekPosition = -1;
    public View controlsLayout;
    public ImageView galleryButton;
    public ImageView leftButton;
    public ImageView rightButton;
    public ImageView topButton;
    public ImageView bottomButton;
    public View.OnClickListener galleryClickListener;
    public Animation slideInAnimation;
    public Animation slideDownAnimation;
    public Animation slideUpAnimation;
    public Animation slideOutAnimation;
    public Animation scaleInAnimation;
    public Animation scaleOutAnimation;
    public Animation fadeInAnimation;
    public Animation fadeOutAnimation;
    private boolean torchAvailable = false;
    /**
     * Desired flash state, taken from the launch intent's "flash" extra. applyFlashMode turns it
     * into torch or off for the back camera; toggleFlash turns it into a white screen for the
     * front camera.
     */
    private boolean flashOn = false;
    private BatteryReceiver batteryReceiver;
    public boolean returnToFeed = false;
    /**
     * Set when request 100 returns; it stops checkCameraPermission from sending the
     * permission-prompt analytics event after that point.
     */
    private boolean returnedFromFullscreen = false;
    public FyuseItem lansatorItem;
    public List<ChannelItem> channelItems;
    public String creator = "camera";
    public String startMode;
    public String selectedChannel = "";
    public Bitmap previewBitmap;
    private final Object stateLock = new Object();
    private long fileSizeLimit = 50000000;
    public AlertDialog activeDialog;
    public ProgressDialog progressDialog;
    private int guideStep = 0;
    private boolean recordingEnabled = true;
    public PreferenceStore preferenceStore;
    private String selectedMode = "";
    private View.OnClickListener shutterListener = null;
    /**
     * The same instance is posted on a long key press and removed on touch up, so removeCallbacks
     * can find and cancel it.
     */
    public Runnable showIntroRunnable = new ShowIntroRunnable(this);
    /**
     * Self-reference set in onCreate and initState; surfaceChanged and resumeCameraOpen both
     * synchronize on it to decide which of them starts the preview.
     */
    public CameraActivity activity = null;
    private Camera.AutoFocusCallback autoFocusCallback = new AutoFocusCallbackImpl(this);
    /**
     * True from onCreate until the first startPreview. That first call posts StartPreviewRunnable;
     * later calls reattach the touch listener directly.
     */
    private boolean firstStart = false;
    /**
     * Fair, one permit: resumeCameraOpen holds it while building the recorder and processor, and
     * cleanUp takes it before starting the cleanup thread, so cleanup waits for that setup.
     */
    private Semaphore cameraOpenSemaphore = new Semaphore(1, true);
    public SharedPreferences prefs = null;
    private View.OnClickListener tutorialListener = null;
    private boolean showTutorial = false;
    public boolean introPlaying = false;
    public boolean introFinished = false;
    public boolean tutorialPlaying = false;
    public boolean uiVisible = false;
    /**
     * Makes the camera-permission analytics event fire at most once per activity instance.
     */
    private boolean permissionRequested = false;
    private PermissionManager permissionManager;
    /**
     * While true, openCameraAsync may start another opener thread even though one already started.
     * A successful Camera.open and onStop both clear it.
     */
    private boolean cameraBusy;
    /**
     * Set by the first openCameraAsync; onResume creates the camera HandlerThread only while it is
     * still false.
     */
    private boolean cameraThreadStarted;
    /**
     * Volatile because touch handling and the camera threads read it; cleared on touch up.
     */
    public volatile boolean recordingTouch;
    /**
     * Size given to the intro SurfaceView when a clip is replayed. It starts at 608 by 1080, and
     * each clip surfaceCreated makes replaces it with that clip's width and height.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Created in onResume on the camera HandlerThread's looper; volatile because the UI thread
     * reads it when sending the touch-up message.
     */
    public volatile CameraHandler cameraHandler;
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener;
    public boolean introStarted;
    public boolean introSurfaceDisabled;
    public HandlerThread cameraThread;
    public volatile Looper cameraLooper;
    private AlertDialog warningDialog;
    private AlertDialog cancelDialog;
    private AlertDialog errorDialog;
    private AlertDialog infoDialog;
    private int dialogState;
    private SurfaceHolder previewHolder;
    private RecordingGuideHolder recordingGuideHolder;
    private ImageView shutterButton;
    private ImageView captureButton;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    private GestureDetector gestureDetector;
    /**
     * Fair, one permit: toggleFlash and turnOffFlash act only when tryAcquire succeeds, so a
     * toggle arriving while the permit is held is dropped rather than queued.
     */
    public Semaphore toggleSemaphore;
    private SurfaceHolder introSurfaceHolder;
    private SurfaceView introSurfaceView;
    public CameraRecorder cameraRecorder;
    /**
     * Set by handleBackPress so the onPause that follows finish does not call cleanUp a second
     * time; onPause resets it afterwards.
     */
    private boolean closing;
    public View.OnTouchListener touchListener;
    private boolean shutterDisabled;
    private boolean showRecordGuide;
    public CameraProcessor cameraProcessor;
    private ObjectAnimator shutterAnimator;
    /**
     * Guards the check-and-set of tutorialPlaying in showTutorialIfNeeded, so only one caller can
     * start the tutorial.
     */
    private Object tutorialLock = new Object();
    private boolean isPaused = false;
    private boolean introCompleted = false;

    /**
     * Set under the activity monitor once the preview surface has a size; resumeCameraOpen reads
     * it under the same monitor.
     */
    private boolean surfaceAvailable;
    /**
     * Cleared whenever a camera side is set up or the activity pauses, so the next open or surface
     * change starts the preview again.
     */
    private boolean previewStarted;

    /**
     * Sets defaults before onCreate. The listeners created here keep a reference to this instance,
     * and the preview size pair seeds the intro surface size until a clip supplies real
     * dimensions.
     */
    public CameraActivity() {
        long start = System.currentTimeMillis();
        cameraBusy = false;
        cameraThreadStarted = false;
        recordingTouch = false;
        previewWidth = 608;
        previewHeight = 1080;
        audioFocusListener = new AudioFocusListener(this);
        introStarted = false;
        introSurfaceDisabled = false;
        gestureListener = new GestureListener(this);
        toggleSemaphore = new Semaphore(1, true);
        shutterDisabled = false;
        showRecordGuide = false;
    }

    /**
     * Static helper: posts ResetUiRunnable for the given activity to the UI thread, so it may be
     * called from any thread.
     */
    public static void resetUi(CameraActivity activity) {
        activity.runOnUiThread(new ResetUiRunnable(activity));
    }

    /**
     * Puts the camera back into continuous-picture focus after a tap focus. Any pending autofocus
     * is cancelled first. The mode is changed only when the device lists it, but the parameters
     * are written in either case, and needsFocus is then cleared.
     */
    public static void restoreContinuousFocus(CameraActivity activity) {
        synchronized (activity.cameraLock) {
            if (activity.camera != null) {
                Camera.Parameters parameters = activity.getCameraParameters();
                activity.cancelAutoFocus();
                // Devices without continuous-picture keep their current focus mode; the write
                // below still goes through setCameraParameters, which logs any driver rejection
                // instead of throwing.
                if (parameters != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                activity.setCameraParameters(parameters);
                activity.needsFocus = false;
            }
        }
    }

    /**
     * Starts the encoder again after the activity resumes from another screen. Listeners are
     * restored first; the restart flag is set under the recorder's encoderLock before
     * startEncoder, so the encoder thread sees the flag. Requires cameraRecorder to be non-null.
     */
    public static void restartEncoder(CameraActivity activity) {
        activity.restoreListeners();
        synchronized (activity.cameraRecorder.encoderLock) {
            AppLog.debug("onActivityResult", "setShouldRestartEncoder");
            activity.cameraRecorder.setShouldRestartEncoder(true);
        }
        activity.cameraRecorder.startEncoder();
        activity.flipButton.setOnClickListener(activity.flipClickListener);
    }

    /**
     * Inflates the channels pager once. After the stub inflates, findViewById on its id returns
     * null, so repeat calls do nothing. The outer row is twice the screen width and each child is
     * one screen wide, giving two side-by-side pages that match the parent's height.
     */
    public static void inflateChannelsView(CameraActivity activity) {
        ViewStub viewStub = (ViewStub) activity.findViewById(2131755258);
        if (viewStub != null) {
            viewStub.inflate();
            View channelsContainer = activity.findViewById(2131755264);
            Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            defaultDisplay.getMetrics(metrics);
            int widthPixels = metrics.widthPixels;
            // For a 1080-pixel-wide screen the container becomes 2160 pixels wide, holding two
            // 1080-pixel pages.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthPixels * 2, -1);
            ((LinearLayout) activity.findViewById(2131755256)).setLayoutParams(params);
            channelsContainer.setLayoutParams(new FrameLayout.LayoutParams(widthPixels, -1));
            activity.findViewById(2131755257).setLayoutParams(new LinearLayout.LayoutParams(widthPixels, -1));
            ((ImageView) activity.findViewById(2131755266)).setOnClickListener(new FlipClickListener(activity));
            ChannelsGridView channelsGrid = (ChannelsGridView) activity.findViewById(2131755204);
            // The grid's channel list is loaded from resources each time the stub is inflated, and
            // wrapped in a ChannelAdapter bound to this activity.
            List<ChannelData> channels = ChannelLoader.loadChannels(activity.getResources());
            channelsGrid.setAdapter(new ChannelAdapter(activity, channels));
        }
    }

    /**
     * Wires the shutter click unless shutterDisabled is set, then always binds the capture
     * button's click to a CaptureClickListener.
     */
    public static void setupCaptureButton(CameraActivity activity) {
        if (!activity.shutterDisabled) {
            activity.setupShutterClick();
        }
        activity.captureButton = (ImageView) activity.findViewById(2131755243);
        activity.captureButton.setOnClickListener(new CaptureClickListener(activity));
    }

    /**
     * Switches the setup to the back camera: its profile and preview size mode go into
     * CameraConfig, previewStarted is cleared so the next open restarts the preview, and the
     * encoder is reset and restarted.
     */
    public static void setupBackCamera(CameraActivity activity) {
        CameraConfig.camcorderProfile = activity.backProfile;
        // Example: a back profile of 1920 by 1088 gives FULL_HD, while 1280 by 720 gives HD.
        CameraConfig.previewSizeMode = (activity.backFrameSize.height == 1080.0 || activity.backFrameSize.height == 1088.0) ? PreviewSizeMode.FULL_HD : PreviewSizeMode.HD;
        activity.previewStarted = false;
        activity.cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // checkCameraPermission starts the async open when permission is already held, or requests
        // it otherwise; in the shown code it returns true either way.
        if (activity.checkCameraPermission()) {
            AppLog.info("cameraFlip", "setting back camera");
            activity.useBackCamera = true;
            // Recomputes display orientation for the back camera id; with the camera not yet
            // reopened, checkRotation returns without touching the camera.
            activity.chooseOrientation(0);
            if (activity.torchAvailable) {
                activity.findViewById(R.id.camera_flash_icon).setVisibility(View.VISIBLE);
            }
            activity.cameraRecorder.resetEncoder();
            activity.cameraRecorder.startEncoder();
        }
    }

    /**
     * Prepares the intro layer once per activity (skipped when introCompleted is set). The stub is
     * inflated, this activity becomes the intro surface's SurfaceHolder callback, and a click
     * handler goes on the tutorial background. The "show_camera_intro_video" preference, true by
     * default, then picks the path.
     */
    public static void setupIntroVideo(CameraActivity activity) {
        if (!activity.introCompleted) {
            boolean showIntro = activity.prefs.getBoolean("show_camera_intro_video", true);
            ViewStub viewStub = (ViewStub) activity.findViewById(2131755260);
            if (viewStub != null) {
                viewStub.inflate();
            }
            activity.introLayout = (RelativeLayout) activity.findViewById(2131755267);
            activity.introSurfaceView = (SurfaceView) activity.findViewById(R.id.surface_view);
            // Not on top but a media overlay: the intro video surface sits above the camera
            // preview surface and below the window's regular views.
            activity.introSurfaceView.setZOrderOnTop(false);
            activity.introSurfaceView.setZOrderMediaOverlay(true);
            activity.introSurfaceHolder = activity.introSurfaceView.getHolder();
            activity.introSurfaceHolder.addCallback(activity);
            activity.findViewById(R.id.tutorial_background_layout).setOnClickListener(new IntroClickListener(activity));
            activity.introPlaying = false;
            // With the preference true, any running tutorial is stopped and finishIntro(true)
            // releases the player and hides the intro layer; with it false, the tutorial counter
            // decides whether the tutorial shows.
            if (showIntro) {
                activity.stopIntroVideo();
                if (!activity.introCompleted) {
                    activity.introPlaying = true;
                    activity.finishIntro(true);
                }
            } else {
                activity.showTutorialIfNeeded();
            }
        }
    }

    /**
     * Releases the camera only if it is both present and marked opened. The preview callback is
     * removed first so no frame arrives mid-release, and cameraOpened is cleared before
     * stopPreview so code checking the flag stops using the camera. RuntimeExceptions are logged,
     * not rethrown.
     */
    public static void releaseCamera(CameraActivity activity) {
        synchronized (activity.cameraLock) {
            if (activity.camera != null && activity.cameraOpened) {
                try {
                    activity.camera.setPreviewCallback(null);
                    activity.cameraOpened = false;
                    activity.camera.stopPreview();
                    activity.camera.release();
                    activity.camera = null;
                } catch (RuntimeException e) {
                    AppLog.logException(e);
                }
            }
        }
    }

    /**
     * Starts a one-shot autofocus with the given callback when a camera is present; this check
     * does not take cameraLock.
     */
    public static void autoFocus(CameraActivity activity, Camera.AutoFocusCallback callback) {
        if (activity.camera != null) {
            activity.camera.autoFocus(callback);
        }
    }

    /**
     * Posts the toast through ShowToastRunnable, so it may be called from a background thread.
     */
    public static void showToast(CameraActivity activity, String message) {
        activity.runOnUiThread(new ShowToastRunnable(activity, message));
    }

    /**
     * Forces flash off only when the shutter button exists and the toggle permit is free. The
     * permit is not released here, and the shutter click listener is removed, so further toggles
     * are dropped until something else releases the permit and rebinds the click.
     */
    public static void turnOffFlash(CameraActivity activity) {
        if (activity.shutterButton != null && activity.toggleSemaphore.tryAcquire()) {
            activity.setShutterDrawable(ViewUtils.getTintedDrawable(activity, 2130837707, ViewUtils.resolveColor(activity, 2130772222)));
            activity.flashOn = false;
            activity.applyFlashMode();
            activity.shutterButton.setOnClickListener(null);
        }
    }

    /**
     * Drives two dialogs from a state value. 0 dismisses both. 1 dismisses the cancel dialog and
     * shows the warning unless it is already showing. 2 dismisses the warning and shows the cancel
     * dialog, unless the recording guide holder exists or the dialog is already up. Other values
     * do nothing.
     */
    public static void updateWarningDialogs(CameraActivity activity, int state) {
        switch (state) {
            case 0:
                ViewUtils.dismissDialog(activity.warningDialog);
                ViewUtils.dismissDialog(activity.cancelDialog);
                break;
            case 1:
                ViewUtils.dismissDialog(activity.cancelDialog);
                if (activity.warningDialog != null && activity.warningDialog.isShowing()) {
                    break;
                }
                activity.warningDialog = DialogFactory.showDialog(activity, false, 2131231649, 2131231654, 2131231248, null);
                break;
            case 2:
                ViewUtils.dismissDialog(activity.warningDialog);
                if (activity.recordingGuideHolder == null && (activity.cancelDialog == null || !activity.cancelDialog.isShowing())) {
                    activity.cancelDialog = DialogFactory.showDialog(activity, false, 2131231649, 2131231653, 2131230882, new CancelDialogListener(activity));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Flips flashOn under the toggle permit; a call made while the permit is taken does nothing.
     */
    public static void toggleFlash(CameraActivity activity, boolean animateIcon) {
        if (activity.toggleSemaphore.tryAcquire()) {
            activity.flashOn = !activity.flashOn;
            // When animateIcon is true the permit is not released here, so the icon swap runs
            // before another toggle can start; the permit is released at the end only when
            // animateIcon is false.
            if (animateIcon) {
                if (activity.flashOn) {
                    activity.setShutterDrawable(ViewUtils.getTintedDrawable(activity, 2130837708, ViewUtils.resolveColor(activity, 2130772222)));
                } else {
                    activity.setShutterDrawable(ViewUtils.getTintedDrawable(activity, 2130837707, ViewUtils.resolveColor(activity, 2130772222)));
                }
            }
            if (!activity.useBackCamera) {
                // The front camera has no torch, so the screen lights the subject instead
                WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                if (activity.flashOn) {
                    ((ViewGroup) activity.previewSurface.getParent()).setBackgroundColor(-1);
                    // Shrinking the preview to 80% lets the white parent background show around it
                    // as a light frame.
                    activity.previewSurface.animate().scaleX(0.8F).scaleY(0.8F).start();
                    // 1.0 forces full window brightness; -1.0 removes the override so the system
                    // brightness applies again.
                    attributes.screenBrightness = 1.0F;
                } else {
                    ((ViewGroup) activity.previewSurface.getParent()).setBackgroundColor(0);
                    activity.previewSurface.animate().scaleX(1.0F).scaleY(1.0F).start();
                    attributes.screenBrightness = -1.0F;
                }
                activity.getWindow().setAttributes(attributes);
            } else {
                // Back camera: applyFlashMode sets torch or off, and does so only while the camera
                // is opened.
                activity.applyFlashMode();
            }
            if (!animateIcon) {
                activity.toggleSemaphore.release();
            }
        }
    }

    /**
     * Decides whether to show the record guide and inflates its stub. The preference is stored as
     * the string "true" or "false". It is read again only while the cached flag is still true, so
     * after dismissRecordGuide writes false the guide stays off for this store.
     */
    public static void showRecordGuideIfNeeded(CameraActivity activity) {
        PreferenceStore store = activity.preferenceStore;
        if (store.tryRecordGuide) {
            store.tryRecordGuide = Boolean.valueOf(store.getPreferences("GUIDE_PREFERENCES").sharedPreferences.getString("cameraTryRecordGuide", "true"));
        }
        activity.showRecordGuide = store.tryRecordGuide;
        if (activity.showRecordGuide) {
            ViewStub viewStub = (ViewStub) activity.findViewById(2131755262);
            if (viewStub != null) {
                viewStub.inflate();
            }
        }
    }

    /**
     * Opens the camera matching cameraFacing on the calling thread, then builds and starts the
     * recorder and processor and applies preview, orientation, flash and focus settings. It does
     * nothing unless the requested side is supported: isCapturing (set for a front profile) for
     * facing 1, or isProcessing (set for a back profile) for facing 0.
     */
    public static void resumeCameraOpen(CameraActivity activity) {
        int startPreview = 1;
        if ((activity.cameraFacing != 1 || activity.isCapturing) && (activity.cameraFacing != 0 || activity.isProcessing)) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                Log.d("CameraActivity", "resumeCameraOpen() called on UI thread!");
            } else {
                Log.d("CameraActivity", "resumeCameraOpen() **NOT** called on UI thread!");
            }
            if (activity.debugEnabled) {
                AppLog.info("openCamera", "Trying to set camera to facing: " + activity.cameraFacing);
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();
            // Every camera with the requested facing is opened in turn, and the previous one is
            // released each time, so the highest matching index ends up open.
            for (int camIdx = 0; camIdx < numberOfCameras; camIdx++) {
                Camera.getCameraInfo(camIdx, info);
                if (info.facing == activity.cameraFacing) {
                    synchronized (activity.cameraLock) {
                        if (activity.camera != null) {
                            activity.cameraOpened = false;
                            activity.camera.stopPreview();
                            activity.camera.release();
                            activity.camera = null;
                        }
                        try {
                            activity.camera = Camera.open(camIdx);
                            activity.cameraBusy = false;
                        } catch (RuntimeException e) {
                            // When permission is held, the open failure is handed back to
                            // checkCameraPermission, which calls openCameraAsync again, and this
                            // attempt returns; without permission, the failure is only logged.
                            if (activity.permissionManager.hasPermission("android.permission.CAMERA")) {
                                activity.checkCameraPermission();
                                return;
                            }
                            activity.cameraBusy = false;
                            AppLog.error("openCamera", "Could not open camera: " + camIdx);
                            AppLog.error("openCamera", "Could not open camera due to RuntimeException: " + e.getMessage());
                            AppLog.logException(e);
                            return;
                        }
                        if (activity.debugEnabled) {
                            AppLog.info("openCamera", "Opening camera: " + camIdx);
                            AppLog.info("openCamera", "Switched to camera: " + camIdx);
                        }
                        activity.cameraInfo.facing = info.facing;
                        activity.cameraId = camIdx;
                    }
                }
            }
            // A matching camera was never opened (none has this facing), so the caller gets a
            // RuntimeException instead of a half-set-up activity.
            if (activity.camera == null) {
                throw new RuntimeException("Unable to open camera");
            }
            // The preview is started here only when the surface was ready before the camera
            synchronized (activity.activity) {
                activity.cameraOpened = true;
                if (activity.surfaceAvailable && !activity.previewStarted) {
                    activity.previewStarted = true;
                } else {
                    startPreview = 0;
                }
            }
            // Holds the setup permit while the recorder and processor are built and their threads
            // started, so a concurrent cleanUp blocks until this block releases it on either
            // branch.
            activity.cameraOpenSemaphore.acquireUninterruptibly();
            activity.cameraRecorder = new CameraRecorder(activity);
            activity.cameraProcessor = new CameraProcessor();
            activity.cameraProcessor.useBackCamera = activity.useBackCamera;
            activity.cameraProcessor.activity = activity;
            activity.cameraRecorder.camera = activity.camera;
            activity.cameraRecorder.processor = activity.cameraProcessor;
            CameraRecorder recorder = activity.cameraRecorder;
            // The encoder is reset before the frame and encoder threads start, so those threads
            // begin from a fresh encoder.
            recorder.resetEncoder();
            recorder.frameThread.start();
            recorder.encoderThread.start();
            // If initialize fails, the processor is not started and cameraProcessorReady stays
            // false, but opening still continues with the camera settings below.
            activity.cameraProcessorReady = activity.cameraProcessor.initialize();
            if (!activity.cameraProcessorReady) {
                activity.cameraOpenSemaphore.release();
            } else {
                activity.cameraProcessor.start();
                activity.cameraOpenSemaphore.release();
                if (activity.debugEnabled) {
                    AppLog.info("initializeCameraProcessor", "initialize camera processor");
                }
            }
            synchronized (activity.cameraLock) {
                // The camera may have been released or the activity finished while the processor
                // was set up, so both are checked again under cameraLock before any parameters are
                // written.
                if (activity.activity.isFinishing() || activity.camera == null) {
                    return;
                }
                Camera.Parameters parameters = activity.getCameraParameters();
                activity.cameraRecorder.configure(activity.cameraId, parameters);
                activity.chooseOrientation(0);
                if (parameters != null) {
                    // Raw vendor keys are set as plain strings; a driver that rejects them fails
                    // in setParameters, which setCameraParameters logs rather than throws.
                    parameters.set("fast-fps-mode", 1);
                    // configurePreview already writes the parameters once with fps range, format
                    // and picture size; the vendor keys that follow need the second write just
                    // below.
                    activity.configurePreview(parameters);
                    // startPreview later writes "0" for this same key after the preview has
                    // started.
                    parameters.set("instant-aec", "1");
                    parameters.set("zsl", "on");
                    activity.setCameraParameters(parameters);
                    queryCameraInfo(activity.cameraId, activity.camera);
                    activity.applyFlashMode();
                    // The nested block re-enters the same monitor; it fetches fresh parameters
                    // after the flash write and selects single autofocus mode when supported.
                    synchronized (activity.cameraLock) {
                        if (activity.camera == null) {
                            return;
                        }
                        Camera.Parameters focusParameters = activity.getCameraParameters();
                        activity.cancelAutoFocus();
                        if (focusParameters != null && focusParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            focusParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        }
                        activity.setCameraParameters(focusParameters);
                    }
                }
            }
            // startPreview is still 1 only when this thread started the preview, so only then is
            // the flash state restored on the UI thread.
            if (startPreview != 0) {
                activity.runOnUiThread(new RestoreFlashRunnable(activity));
            }
            // onGlobalLayout acts only on the main thread while not previewing, and it stores its
            // first argument (0 here), not the display rotation passed second.
            activity.onGlobalLayout(0, ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation(), 0);
        }
    }

    /**
     * Runs once per true flag: clears it, saves "false" in the guide preferences, updates the
     * cached store flag to match, and clears the guide on the UI thread.
     */
    public static void dismissRecordGuide(CameraActivity activity) {
        if (activity.showRecordGuide) {
            activity.showRecordGuide = false;
            PreferenceStore store = activity.preferenceStore;
            store.putString(store.getPreferences("GUIDE_PREFERENCES"), "cameraTryRecordGuide", "false");
            store.tryRecordGuide = false;
            activity.runOnUiThread(new ClearGuideRunnable(activity));
        }
    }

    /**
     * Fetches CameraInfo for the given id into a new object that is then dropped; the camera
     * argument is not used.
     */
    public static void queryCameraInfo(int cameraId, Camera camera) {
        Camera.getCameraInfo(cameraId, new Camera.CameraInfo());
    }

    /**
     * Picks the preview pixel format from the AVC encoder. NV21 is returned when the encoder lists
     * COLOR_FormatYUV420SemiPlanar; otherwise YV12. The first matching entry ends the scan.
     */
    private static int getImageFormat() {
        int imageFormat;
        MediaCodecInfo codecInfo = MediaCodecUtils.selectCodec(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecCapabilities capabilities = new MediaCodecInfo.CodecCapabilities();
        try {
            capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IllegalArgumentException e) {
            AppLog.info("getImageFormat", e.getMessage());
        }
        for (int i = 0; i < capabilities.colorFormats.length; i += 1) {
            if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                imageFormat = ImageFormat.NV21;
                return imageFormat;
            }
        }
        imageFormat = ImageFormat.YV12;
        return imageFormat;
    }

    /**
     * Linear scan with equals; value must be non-null, and an empty list gives false.
     */
    private static boolean listContains(List<String> list, String value) {
        boolean result = false;
        for (int i = 0; i < list.size(); i += 1) {
            if (value.equals(list.get(i))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Reads the global "low_power" setting (default 0); only the value 1 counts as low power, and
     * a null context gives false without reading anything.
     */
    public static boolean isLowPowerMode(Context context) {
        boolean result = false;
        if (context != null) {
            int lowPowerMode = Settings.Global.getInt(context.getContentResolver(), "low_power", 0);
            AppLog.info("CameraActivity", "LowPowerMode is " + lowPowerMode);
            if (lowPowerMode == 1) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds the screen and starts camera work in a fixed order. The permission manager exists
     * before detectCameras and the first open path, because checkCameraPermission relies on it.
     * The event bus registration at the end is skipped by every early return.
     */
    @Override
    @TargetApi(17)
    public void onCreate(Bundle savedInstanceState) {
        // Passes null instead of the saved state, so no saved view state is restored into the new
        // layout.
        super.onCreate(null);
        AppController.getInstance().getAppComponent().inject(this);
        firstStart = true;
        activity = this;
        gestureDetector = new GestureDetector(this, gestureListener);
        permissionManager = new PermissionManager(this);
        // The manager calls back onPermissionResult and onPermissionDenied; its camera rationale
        // text comes from resources.
        this.permissionManager.callbacks = this;
        permissionManager.rationales.put("android.permission.CAMERA", permissionManager.context.getString(R.string.camera_permission_explanation));
        AppLog.info("APPevent", "onCreate event received.");
        cameraInfo = new Camera.CameraInfo();
        cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        useBackCamera = true;
        orientationFlipped = false;
        needsFocus = true;
        getWindow().setFlags(1024, 1024);
        setContentView(R.layout.activity_camera_with_hold);
        previewSurface = (SurfaceView) findViewById(R.id.camera_preview);
        previewHolder = previewSurface.getHolder();
        previewHolder.addCallback(activity);
        // Only on a fresh start on Lollipop or newer is the root hidden until LayoutReadyListener
        // sees the first layout pass.
        if (savedInstanceState == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View rootView = findViewById(R.id.root_container);
                rootView.setVisibility(View.INVISIBLE);
                ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(new LayoutReadyListener(this, rootView));
                }
            }
        }
        permissionManager.registerPermissions("android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION");
        detectCameras();
        flipButton = (ImageView) findViewById(R.id.flipButton);
        // A usable back profile opens the back camera. With only a front profile, the flip button
        // is hidden and the front camera is set up. With neither, the no-camera stub is shown and
        // onCreate returns early, so no orientation thread, UI init thread or event bus
        // registration happens.
        if (isProcessing) {
            CameraConfig.camcorderProfile = backProfile;
            openCameraAsync();
        } else {
            flipButton.setVisibility(View.INVISIBLE);
            if (isCapturing) {
                AppLog.error("CameraActivity", "Only front camera is compatible.");
                setupFrontCamera();
            } else {
                AppLog.error("CameraActivity", "Device has no compatible cameras!");
                ViewStub viewStub = (ViewStub) findViewById(R.id.viewStub);
                if (viewStub != null) {
                    viewStub.inflate();
                }
                return;
            }
        }
        final Thread orientationThread = new Thread(new OrientationRunnable(this), "Beltevik.OrientationThread");
        orientationThread.start();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String startCamera = extras.getString("shouldStartCamera");
            // Only the exact string "false" cancels: the activity finishes with RESULT_CANCELED
            // and action "finished" before any UI init runs; a missing or other value continues.
            if (startCamera != null && startCamera.equals("false")) {
                final Intent returnIntent = new Intent();
                returnIntent.putExtra("action", "finished");
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
                overridePendingTransition(0, 0);
                return;
            }
            creator = extras.getString("creator");
            // A null or empty creator extra falls back to "Camera".
            if (creator == null || creator.isEmpty()) {
                creator = "Camera";
            }
            flashOn = extras.getBoolean("flash");
        }
        findViewById(R.id.main_container).setVisibility(View.VISIBLE);
        getWindow().setFormat(PixelFormat.UNKNOWN);
        // UI setup runs on its own named thread while onCreate continues; initState then resets
        // the run flags on the main thread.
        final Thread initThread = new Thread(new UiInitRunnable(this), "Beltevik.UIInitThread");
        initThread.start();
        initState();
        AppController.eventBus.register(this);
    }

    /**
     * Shows the getting-started tutorial at most five times per preference file and does nothing
     * once introCompleted is set. The count is read and incremented under tutorialLock, and only
     * when tutorialPlaying was false.
     */
    private void showTutorialIfNeeded() {
        if (!introCompleted) {
            synchronized (tutorialLock) {
                if (!tutorialPlaying) {
                    int studyCount = prefs.getInt("show_tutorial_video", 0);
                    // Example: a stored count of 4 shows the tutorial and writes 5; the next call
                    // reads 5, hides the tutorial layout and clears introPlaying.
                    showTutorial = studyCount < 5;
                    if (showTutorial) {
                        final SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("show_tutorial_video", ++studyCount);
                        edit.apply();
                        tutorialPlaying = true;
                        final RelativeLayout introLayout = this.introLayout;
                        // After the intro has finished, finishIntro(false) hides the intro layer
                        // but keeps the player; otherwise the intro surface is rebound so
                        // surfaceCreated loads the looping tutorial clip.
                        if (introFinished) {
                            finishIntro(false);
                        } else {
                            tutorialListener = new TutorialClickListener(this, false);
                            introLayout.setOnClickListener(tutorialListener);
                            introSurfaceView = (SurfaceView) findViewById(R.id.surface_view);
                            introSurfaceView.setZOrderOnTop(false);
                            introSurfaceView.setZOrderMediaOverlay(true);
                            introSurfaceHolder = introSurfaceView.getHolder();
                            introSurfaceHolder.addCallback(activity);
                            runOnUiThread(new TutorialRunnable(this));
                        }
                        runOnUiThread(new ShowTutorialRunnable(this));
                    } else {
                        introPlaying = false;
                        runOnUiThread(new HideTutorialRunnable(this));
                    }
                }
            }
        }
    }

    /**
     * Ends the intro or tutorial: it records the finish event, hides the intro on the UI thread
     * and marks introFinished. The base tutorial layout is hidden on the UI thread, and the "got
     * it" button is bound to hide it again later.
     */
    private void finishIntro(boolean releasePlayer) {
        Analytics.trackTutorialFinished();
        runOnUiThread(new HideIntroRunnable(this));
        tutorialPlaying = false;
        introFinished = true;

        // With releasePlayer false the current player is kept. If stop throws
        // IllegalStateException because the player is in the wrong state, the exception is logged
        // and the player is still reset and released.
        try {
            if (mediaPlayer != null && releasePlayer) {
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    AppLog.logException(e);
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            AppLog.logException(e);
        }
        final RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.tutorial_base_layout);
        runOnUiThread(new HideLayoutRunnable(this, baseLayout));
        ((ImageView) findViewById(R.id.got_it_button)).setOnClickListener(new HideLayoutClickListener(this, baseLayout));
    }

    /**
     * Detect available cameras and save supported size information.
     */
    private void detectCameras() {
        // Profiles are looked up per camera: 1080p first, then 720p, for the last front id and the
        // last back id found. isCapturing reports a usable front profile and isProcessing a usable
        // back one. A camera whose CameraInfo query throws is logged and skipped.
        Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            try {
                Camera.getCameraInfo(camIdx, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backCameraId = camIdx;
                }
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontCameraId = camIdx;
                }
            } catch (RuntimeException e) {
                AppLog.logException(e);
            }
        }
        AppLog.info("Camera", "Front camera id: " + frontCameraId + " back camera id: " + backCameraId);
        // With no front camera, frontCameraId stays -1 and isCapturing keeps whatever value it had
        // before this method.
        if (frontCameraId > -1) {
            frontProfile = CamcorderProfileFactory.getProfile(frontCameraId, (CamcorderProfile.QUALITY_1080P));
            if (frontProfile != null) {
                frontFrameSize.width = frontProfile.videoFrameWidth;
                frontFrameSize.height = frontProfile.videoFrameHeight;
                isCapturing = true;
            } else {
                frontProfile = CamcorderProfileFactory.getProfile(frontCameraId, (CamcorderProfile.QUALITY_720P));
                if (frontProfile != null) {
                    frontFrameSize.width = frontProfile.videoFrameWidth;
                    frontFrameSize.height = frontProfile.videoFrameHeight;
                    isCapturing = true;
                } else {
                    isCapturing = false;
                }
            }
        }
        if (backCameraId > -1) {
            backProfile = CamcorderProfileFactory.getProfile(backCameraId, (CamcorderProfile.QUALITY_1080P));
            if (backProfile != null) {
                backFrameSize.width = backProfile.videoFrameWidth;
                backFrameSize.height = backProfile.videoFrameHeight;
                isProcessing = true;
            } else {
                backProfile = CamcorderProfileFactory.getProfile(backCameraId, (CamcorderProfile.QUALITY_720P));
                if (backProfile != null) {
                    backFrameSize.width = backProfile.videoFrameWidth;
                    backFrameSize.height = backProfile.videoFrameHeight;
                    isProcessing = true;
                } else {
                    isProcessing = false;
                }
            }
        }
        // The preview size mode follows the back camera when it is usable and the front camera
        // otherwise; with neither, it is left unchanged.
        if (isProcessing) {
            CameraConfig.previewSizeMode = (backFrameSize.height == 1080.0 || backFrameSize.height == 1088.0) ? PreviewSizeMode.FULL_HD : PreviewSizeMode.HD;
        } else if (isCapturing) {
            CameraConfig.previewSizeMode = (frontFrameSize.height == 1080.0 || frontFrameSize.height == 1088.0) ? PreviewSizeMode.FULL_HD : PreviewSizeMode.HD;
        }
        AppLog.info("Camera", "Front camera supported: " + isCapturing + " | back camera supported: " + isProcessing);
    }

    /**
     * Mirror of setupBackCamera for the front camera. The flash icon is hidden when torch mode is
     * not listed, and the encoder restarts only when a camera is present and encoderEnabled is
     * true.
     */
    private void setupFrontCamera() {
        CameraConfig.camcorderProfile = frontProfile;
        CameraConfig.previewSizeMode = (frontFrameSize.height == 1080.0 || frontFrameSize.height == 1088.0) ? PreviewSizeMode.FULL_HD : PreviewSizeMode.HD;
        previewStarted = false;
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        useBackCamera = false;
        if (checkCameraPermission()) {
            // When no camera is open yet, orientation, flash icon and encoder are left for the
            // async open to handle.
            if (camera != null) {
                AppLog.info("cameraFlip", "setting front camera");
                chooseOrientation(0);
                Camera.Parameters parameters = getCameraParameters();
                if (parameters != null) {
                    List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                    if (supportedFlashModes != null) {
                        if (!supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            findViewById(R.id.camera_flash_icon).setVisibility(View.GONE);
                        }
                    }
                }
                if (encoderEnabled) {
                    AppLog.info("cameraFlip", "restart encoder");
                    cameraRecorder.resetEncoder();
                    cameraRecorder.startEncoder();
                }
            }
        } else {
            useBackCamera = true;
        }
    }

    /**
     * Looks up the control buttons and builds the control animations. Each slide animation starts
     * 30% of the parent away and ends at rest, over 600 ms with deceleration: from the left, from
     * the right, from below and from above, in declaration order.
     */
    public final void initControls() {
        controlsLayout = findViewById(R.id.controlsLayout);
        leftButton = (ImageView) findViewById(R.id.galleryButton);
        rightButton = (ImageView) findViewById(R.id.rightButton);
        topButton = (ImageView) findViewById(R.id.topButton);
        bottomButton = (ImageView) findViewById(R.id.bottomButton);
        // Buttons get 0.8 opacity unless the controls are marked dimmed.
        if (!controlsDimmed) {
            leftButton.setAlpha(0.8f);
            rightButton.setAlpha(0.8f);
            topButton.setAlpha(0.8f);
            bottomButton.setAlpha(0.8f);
        }
        slideInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -0.3f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        slideOutAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.3f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        slideUpAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.3f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        slideDownAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -0.3f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        slideInAnimation.setDuration(600);
        slideOutAnimation.setDuration(600);
        slideUpAnimation.setDuration(600);
        slideDownAnimation.setDuration(600);
        slideInAnimation.setInterpolator(new DecelerateInterpolator());
        slideOutAnimation.setInterpolator(new DecelerateInterpolator());
        slideUpAnimation.setInterpolator(new DecelerateInterpolator());
        slideDownAnimation.setInterpolator(new DecelerateInterpolator());
        scaleInAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_in);
        scaleOutAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_out);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        slideInAnimation.setAnimationListener(new SlideInAnimationListener(this));
        slideOutAnimation.setAnimationListener(new SlideOutAnimationListener(this));
        slideUpAnimation.setAnimationListener(new SlideUpAnimationListener(this));
        slideDownAnimation.setAnimationListener(new SlideDownAnimationListener(this));
    }

    /**
     * Clears uiVisible before posting ShowUiRunnable to the UI thread; the flag is left for the
     * posted code to set again.
     */
    public final void showUi() {
        uiVisible = false;
        runOnUiThread(new ShowUiRunnable(this));
    }

    /**
     * Resets the run and preview flags and the tap-focus radius; called at the end of onCreate
     * after the init thread has started.
     */
    public final void initState() {
        activity = this;
        isPreviewing = false;
        isRunning = true;
        initialized = false;
        focusRadius = 105.0F;
        switchingCamera = false;
        captureInProgress = false;
    }

    /**
     * Sets a system UI visibility flag set for API 19 and later and a different one for older
     * releases; called on every resume.
     */
    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(5895);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(1284);
        }
    }

    /**
     * Posts the visibility toggle only while isPreviewing is true; otherwise the request is
     * dropped.
     */
    public final void toggleVisibility(boolean preDelay) {
        if (isPreviewing) {
            runOnUiThread(new ToggleVisibilityRunnable(this, preDelay));
        }
    }

    /**
     * Reads the display rotation, then sets camera display orientation for the back or front
     * camera id according to useBackCamera; type is passed through unchanged.
     */
    private void chooseOrientation(int type) {
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        displayRotation = windowManager.getDefaultDisplay().getRotation();
        if (debugEnabled) {
            AppLog.info("chooseOrientation", "Device orientation is: " + displayRotation);
        }
        if (useBackCamera) {
            checkRotation(this, backCameraId, camera, type);
        } else {
            checkRotation(this, frontCameraId, camera, type);
        }
    }

    /**
     * Sets display orientation from sensor orientation and screen rotation. It also records
     * orientationFlipped (sensor at 270 on either side) and isReversedDevice (back sensor at 270),
     * and passes the sensor orientation to the processor when it exists. A null camera makes it
     * return at once.
     */
    private void checkRotation(final Activity activity, int cameraId, Camera camera, int type) {
        if (camera != null) {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(cameraId, info);
            final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            if (info.orientation == 270) {
                orientationFlipped = true;
            } else {
                orientationFlipped = false;
            }
            isReversedDevice = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && info.orientation == 270;
            final CameraProcessor cameraProcessor = CameraActivity.this.cameraProcessor;
            if (cameraProcessor != null) {
                cameraProcessor.cameraOrientation = info.orientation;
            }
            if (debugEnabled) {
                AppLog.info("checkRotation", "rotation is " + rotation + " degrees: " + degrees + " facing " + info.facing + " orientation: " + info.orientation + " isReversedDevice: " + isReversedDevice);
            }
            int result;
            // Front example: sensor 270, rotation 0 gives 270, then 360 - 270 = 90 to undo the
            // mirror. Back example: sensor 90, rotation 90 gives (90 - 90 + 360) % 360 = 0.
            if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
            // setDisplayOrientation is called only while the field cameraOpened is true, so during
            // an open, before the flag is set, the result is computed but not applied.
            if (camera != null && cameraOpened) {
                camera.setDisplayOrientation(result);
            }
        }
    }

    /**
     * Returns null when there is no camera or when getParameters throws because the camera is
     * released or faulty, so every caller has to null-check the result.
     */
    private Camera.Parameters getCameraParameters() {
        Camera.Parameters parameters = null;
        if (camera != null) {
            try {
                parameters = camera.getParameters();
            } catch (RuntimeException e) {
                AppLog.error("CameraActivity", "was not able to get the params from the camera, it may be in a bad state or already released " + e.toString());
            }
        }
        return parameters;
    }

    /**
     * Writes the flash mode for flashOn to an opened camera. Turning on selects torch only when
     * the device lists it; otherwise the current mode is kept. Turning off always writes
     * FLASH_MODE_OFF.
     */
    private void applyFlashMode() {
        if (camera != null && cameraOpened) {
            final Camera.Parameters params = getCameraParameters();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            if (params != null) {
                if (flashOn) {
                    List<String> supportedFlashModes = params.getSupportedFlashModes();
                    if (supportedFlashModes != null) {
                        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        }
                    }
                } else {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                // Camera and cameraOpened are checked again just before the write, because the
                // camera can be released between the read and the write.
                if (camera != null && cameraOpened) {
                    setCameraParameters(params);
                }
            }
        }
    }

    /**
     * With camera permission, it starts the async open; without it, it requests the permission,
     * and the grant reaches onPermissionResult, which starts the open. Both branches return true.
     */
    private boolean checkCameraPermission() {
        if (permissionManager.hasPermission("android.permission.CAMERA")) {
            openCameraAsync();
        } else {
            if (!permissionRequested && !returnedFromFullscreen) {
                Analytics.trackCameraPermissionPrompt();
                permissionRequested = true;
            }
            // prefs is loaded here if still null, because permission handling can run before the
            // preference task has loaded it.
            if (prefs == null) {
                prefs = getSharedPreferences(CameraActivity.class.getSimpleName(), Context.MODE_PRIVATE);
            }
            permissionManager.requestPermission("android.permission.CAMERA", false, false);
        }
        return true;
    }

    /**
     * Any RuntimeException from setParameters is logged and swallowed, including the
     * NullPointerException thrown when camera is null, so a rejected setting never stops the
     * calling flow.
     */
    private void setCameraParameters(Camera.Parameters params) {
        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            AppLog.logException(e);
            AppLog.error("CameraActivity", "setParameters failed: unsupported configuration.");
        }
    }

    /**
     * Cancels a running autofocus when a camera exists, logging instead of throwing on failure.
     */
    private void cancelAutoFocus() {
        if (camera != null) {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException e) {
                AppLog.logException(e);
                AppLog.error("CameraActivity", "Canceling auto-focus failed.");
            }
        }
    }

    /**
     * Starts a one-shot autofocus reported to TriggerAutoFocusCallback; with no camera, the
     * NullPointerException is caught and logged like any other RuntimeException.
     */
    private void triggerAutoFocus() {
        try {
            camera.autoFocus(new TriggerAutoFocusCallback(this));
        } catch (RuntimeException e) {
            AppLog.logException(e);
            AppLog.error("CameraActivity", "Triggering auto-focus failed.");
        }
    }

    /**
     * Sets fps range, preview format and picture size on params and writes them to the camera.
     * Callers that add more keys afterwards must write again.
     */
    private void configurePreview(Camera.Parameters params) {
        // Set appropriate preview fps range: the highest maximum, then the widest range
        List<int[]> allFps = params.getSupportedPreviewFpsRange();
        int[] maxFps = new int[]{0, 0};
        for (int[] fps : allFps) {
            // Example: from [15000,30000], [30000,30000], [7500,30000] and [24000,24000] the loop
            // keeps [15000,30000], then swaps to [7500,30000] for its lower minimum, and skips the
            // 24000 maximum. With an empty list, {0,0} is written.
            if ((fps[1] > maxFps[1]) || ((fps[1] == maxFps[1]) && (fps[0] < maxFps[0]))) {
                maxFps = fps;
            }
        }
        params.setPreviewFpsRange(maxFps[0], maxFps[1]);
        AppLog.info("CameraActivity", "CHOSEN from:: " + maxFps[0] + " to: " + maxFps[1]);
        for (int[] fps : params.getSupportedPreviewFpsRange()) {
            AppLog.info("CameraActivity", "from: " + fps[0] + " to: " + fps[1]);
        }
        // Set preview image format
        int imageFormat = getImageFormat();
        // The format matches the AVC encoder's input as chosen by getImageFormat.
        params.setPreviewFormat(imageFormat);
        // Set picture size

        int pictureWidth;
        int pictureHeight;
        // The recording profile's frame size for the current side is the fallback picture size
        // when no exact 16:9 size exists.
        if (useBackCamera) {
            pictureWidth = (int) backFrameSize.width;
            pictureHeight = (int) backFrameSize.height;
        } else {
            pictureWidth = (int) frontFrameSize.width;
            pictureHeight = (int) frontFrameSize.height;
        }

        List<Camera.Size> sizeList = params.getSupportedPictureSizes();
        int w16 = 0;
        int h16 = 0;
        // Only sizes within 0.00001 of 16/9 count: 1920 by 1080 matches, while 1920 by 1088 (about
        // 1.765) does not.
        final double aspectDelta = 0.00001;
        double targetRatio = 16.0 / 9.0;
        for (Camera.Size size : sizeList) {
            // Among matching sizes the widest wins: given 1280 by 720 and 1920 by 1080, it picks
            // 1920 by 1080.
            if (size.width > w16) {
                if (Math.abs(targetRatio - (((double) size.width / (double) size.height))) < aspectDelta) {
                    w16 = size.width;
                    h16 = size.height;
                }
            }
        }

        if (w16 > 0) {
            params.setPictureSize(w16, h16);
        } else {
            params.setPictureSize(pictureWidth, pictureHeight);
        }
        setCameraParameters(params);
    }

    /**
     * Synchronized on the activity, so two callers cannot both see the thread as not started. A
     * new minimum-priority thread runs CameraOpenRunnable the first time, or again whenever
     * cameraBusy is set; otherwise the call does nothing.
     */
    private synchronized void openCameraAsync() {
        if (!cameraThreadStarted || cameraBusy) {
            cameraThreadStarted = true;
            final Thread cameraThread = new Thread(new CameraOpenRunnable(this));
            cameraThread.setPriority(Thread.MIN_PRIORITY);
            cameraThread.start();
        }
    }

    /**
     * The permission manager gets the result first so its callbacks run before the framework's
     * handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Closes the screen once; calls made after finishing has begun are ignored. closing is set so
     * the onPause caused by finish skips cleanUp, because cleanUp runs here. The result is
     * RESULT_OK carrying selectedMode; the camera looper is quit and its thread interrupted after
     * finish.
     */
    @Override
    public final void handleBackPress() {
        if (!isFinishing()) {
            AppLog.info("CameraActivity", "closeCameraAndFinish");
            Analytics.trackCameraClosed();
            closing = true;
            if (overlayLayout != null && overlayLayout != null) {
                overlayLayout.setVisibility(View.GONE);
            }
            cleanUp();
            isRunning = false;
            final Intent returnIntent = new Intent();
            returnIntent.putExtra("selectedMode", selectedMode);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            overridePendingTransition(0, 0);
            if (channelItems != null) {
                channelItems.clear();
            }
            if (cameraLooper != null) {
                cameraLooper.quit();
            }
            if (cameraThread != null) {
                cameraThread.interrupt();
            }
        }
    }

    /**
     * Handles only the camera preview holder, and only while not returning to the feed. The
     * availability flag is set under the activity monitor; if the camera is already open, the
     * preview and a one-shot autofocus start outside the lock.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        if ((holder == previewHolder) && (!returnToFeed)) {
            boolean flag = false;
            if (debugEnabled) {
                AppLog.info("surfaceChanged", "Called surfaceChanged!");
            }
            synchronized (activity) {
                surfaceAvailable = true;
                if (cameraOpened) {
                    previewStarted = true;
                    flag = true;
                }
            }
            // Each size change with an open camera starts the preview again, whatever
            // previewStarted held before.
            if (flag) {
                previewStarted = true;
                startPreview();
                triggerAutoFocus();
            }
        }
    }

    /**
     * Handles only the intro holder, and only while intro surfaces are enabled. It picks a clip,
     * creates a new MediaPlayer (stopping and releasing any old one) and sends it to the intro
     * surface. Any exception, including a null player from MediaPlayer.create, is logged by the
     * outer catch.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        int videoId = R.raw.lansator_welcome;
        if (debugEnabled) {
            AppLog.info("surfaceCreated", "Called surfaceCreated!");
        }

        if (holder == previewHolder) {
            AppLog.info("APPevent", "surfaceCreated.");
        }

        if ((holder == introSurfaceHolder) && (!introSurfaceDisabled)) {
            try {
                // Clip choice: with neither introPlaying nor introFinished set, the tutorial clip
                // plays if tutorialPlaying, else the welcome clip. In every other case the welcome
                // clip plays on a surface resized to previewWidth by previewHeight.
                if (!introPlaying) {
                    int tutorialVideoId;
                    if (tutorialPlaying) {
                        tutorialVideoId = R.raw.lansator_getting_started;
                        findViewById(R.id.tutorial_background_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.got_it_layout).setVisibility(View.VISIBLE);
                    } else {
                        tutorialVideoId = R.raw.lansator_welcome;
                    }
                    if (introFinished) {
                        ViewGroup.LayoutParams introParams = introSurfaceView.getLayoutParams();
                        introParams.height = previewHeight;
                        introParams.width = previewWidth;
                        introSurfaceView.setLayoutParams(introParams);
                        introSurfaceView.requestLayout();
                    } else {
                        videoId = tutorialVideoId;
                    }
                } else {
                    ViewGroup.LayoutParams introParams = introSurfaceView.getLayoutParams();
                    introParams.height = previewHeight;
                    introParams.width = previewWidth;
                    introSurfaceView.setLayoutParams(introParams);
                    introSurfaceView.requestLayout();
                }
                try {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                    }
                    mediaPlayer = MediaPlayer.create(this, videoId);
                    // The new clip's dimensions are stored for the next replay's surface sizing;
                    // they replace the 608 by 1080 default.
                    previewHeight = mediaPlayer.getVideoHeight();
                    previewWidth = mediaPlayer.getVideoWidth();
                    // The tutorial loops; the welcome clip plays once and gets a completion
                    // listener only when the intro has already finished.
                    if (tutorialPlaying) {
                        mediaPlayer.setLooping(true);
                    } else {
                        mediaPlayer.setLooping(false);
                    }
                    mediaPlayer.setDisplay(introSurfaceHolder);
                    mediaPlayer.setOnPreparedListener(new PreparedListener(this));
                    if (introFinished) {
                        mediaPlayer.setOnCompletionListener(new CompletionListener(this));
                    }
                    mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeChangedListener(this));
                } catch (IllegalStateException e) {
                    AppLog.logException(e);
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * When the preview surface goes away, the camera is released under cameraLock, since it can no
     * longer draw. When the intro surface goes away, a playing player is stopped and released, and
     * audio focus is given up in either case.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (debugEnabled) {
            AppLog.info("surfaceDestroyed", "Called surfaceDestroyed!");
        }

        if (holder == previewHolder) {
            synchronized (cameraLock) {
                if ((camera != null) && (cameraOpened)) {
                    cameraOpened = false;
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }
        } else if (holder == introSurfaceHolder) {
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            } catch (IllegalStateException e) {
                AppLog.logException(e);
            }
            abandonAudioFocus();
        }
    }

    /**
     * For key code 276, startTracking is needed for the framework to deliver onKeyLongPress later;
     * other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == 276) {
            event.startTracking();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * For key code 276, a synthetic ACTION_UP at (0, 0) goes straight to touchListener with a null
     * view, so touchListener must already be set.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == 276) {
            MotionEvent ev = MotionEvent.obtain(1, 1, MotionEvent.ACTION_UP, 0, 0, 0);
            touchListener.onTouch(null, ev);
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /**
     * For key code 276, a long press posts showIntroRunnable; the next ACTION_UP in onTouchEvent
     * cancels it if it has not run yet.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == 276) {
            AppLog.info("CameraActivity", "Long press VOLUME KEY");
            handler.post(showIntroRunnable);
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
        return true;
    }

    /**
     * Camera grants start the async open and return false. Location grants start the location
     * service, and the location branch returns true whether granted or not. Any other permission
     * returns false.
     */
    @Override
    public final boolean onPermissionResult(String permission, boolean granted) {
        if ("android.permission.CAMERA".equals(permission)) {
            if (granted) {
                openCameraAsync();
            }
        } else {
            if ("android.permission.ACCESS_FINE_LOCATION".equals(permission)) {
                if (granted) {
                    LansatorLocationBackgroundService.start(this);
                }
                return true;
            }
            "android.permission.READ_EXTERNAL_STORAGE".equals(permission);
        }
        return false;
    }

    /**
     * A denied camera permission closes the screen through handleBackPress; other denials are
     * ignored.
     */
    @Override
    public final void onPermissionDenied(String permission) {
        if ("android.permission.CAMERA".equals(permission)) {
            handleBackPress();
        }
    }

    /**
     * Detaches touch and click handlers so no new gesture or click arrives while recording is
     * being stopped; restoreListeners reattaches the saved ones.
     */
    private void clearListeners() {
        if (previewSurface != null) {
            previewSurface.setOnTouchListener(null);
        }
        if (flipButton != null) {
            flipButton.setOnClickListener(null);
        }
        if (shutterButton != null) {
            shutterButton.setOnClickListener(null);
        }
        if (galleryButton != null) {
            galleryButton.setOnClickListener(null);
        }
    }

    /**
     * Reattaches the listener fields saved for each view. A view that is null is skipped, and a
     * null listener field leaves that view without a handler.
     */
    private void restoreListeners() {
        if (flipButton != null) {
            flipButton.setOnClickListener(flipClickListener);
        }
        if (previewSurface != null) {
            previewSurface.setOnTouchListener(touchListener);
        }
        if (shutterButton != null) {
            shutterButton.setOnClickListener(shutterListener);
        }
        if (galleryButton != null) {
            galleryButton.setOnClickListener(galleryClickListener);
        }
    }

    /**
     * Waits for any camera setup in resumeCameraOpen to release the setup permit, then starts
     * CleanUpRunnable on a maximum-priority thread. This method does not release the permit.
     */
    private void cleanUp() {
        cameraOpenSemaphore.acquireUninterruptibly();
        final Thread cleanUpThread = new Thread(new CleanUpRunnable(this), "Beltevik.CleanUpThread");
        cleanUpThread.setPriority(Thread.MAX_PRIORITY);
        cleanUpThread.start();
    }

    /**
     * Skipped entirely when no camera is usable. Otherwise each resume asks for location
     * permission, hides system UI, starts the item and preference loading tasks, and registers the
     * battery receiver if onPause has unregistered it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isCapturing || isProcessing) {
            permissionManager.requestPermission("android.permission.ACCESS_FINE_LOCATION", false, false);
            hideSystemUi();
            isPaused = false;
            isRunning = true;
            new LoadFyuseTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            if (batteryReceiver == null) {
                final IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
                batteryReceiver = new BatteryReceiver(this, null);
                registerReceiver(batteryReceiver, filter);
            }
            new LoadPreferencesTask(this, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            AppLog.info("APPevent", "onResume event received.");
            if (!returnToFeed) {
                encoderEnabled = false;
                AppLog.info("CameraActivity", "Cameras supported: back: " + isProcessing + " | front: " + isCapturing);
                AppLog.info("onResume", "Resume event received.");

                // The camera HandlerThread and its handler are created only when no opener thread
                // has started yet, camera permission was not denied and no camera is open. The
                // first message carries the "FPQ" value 264.
                if (!cameraThreadStarted && !permissionManager.deniedPermissions.contains(Manifest.permission.CAMERA) && !cameraOpened) {
                    cameraFacing = cameraInfo.facing;
                    checkCameraPermission();
                    cameraThread = new HandlerThread("CameraThread1");
                    cameraThread.start();
                    cameraLooper = cameraThread.getLooper();
                    cameraHandler = new CameraHandler(this, cameraLooper);
                    final Message msg = Message.obtain();
                    final Bundle initData = new Bundle();
                    initData.putInt("FPQ", 264);
                    msg.setData(initData);
                    cameraHandler.sendMessage(msg);
                }
                // onPause removes the preview touch listener, so it is reattached here before
                // encoderEnabled goes back to true.
                previewSurface.setOnTouchListener(touchListener);
                encoderEnabled = true;
                AnalyticsTracker.getInstance().resume();
            }
        }
    }

    /**
     * Closes the permission manager; an IOException from close is only printed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.info("APPevent", "onDestroy event received.");
        if (permissionManager != null) {
            try {
                permissionManager.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismisses every dialog this screen may show, leaves the event bus and stops the location
     * service; cameraBusy is cleared so a later open may start a new opener thread.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
        cameraBusy = false;
        ViewUtils.dismissDialog(cancelDialog);
        ViewUtils.dismissDialog(warningDialog);
        ViewUtils.dismissDialog(activeDialog);
        ViewUtils.dismissDialog(errorDialog);
        ViewUtils.dismissDialog(infoDialog);
        AppLog.info("APPevent", "onStop event received.");
        AppController.eventBus.unregister(this);
        LansatorLocationBackgroundService.stop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
        AppLog.info("CameraActivity", "onStart event received.");
    }

    /**
     * Saves the clip position, then runs cleanUp unless handleBackPress already did, and
     * unregisters the battery receiver. After super.onPause, closing is reset so the next pause
     * cleans up again; the preview touch listener is removed until onResume.
     */
    @Override
    protected void onPause() {
        AppLog.info("CameraActivity", "onPause event received.");
        isPaused = true;
        previewStarted = false;
        if (overlayLayout != null && overlayLayout != null) {
            overlayLayout.setVisibility(View.GONE);
        }
        pausePlayback();
        if (!closing) {
            cleanUp();
        }
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        super.onPause();
        closing = false;
        overridePendingTransition(0, 0);
        if (previewSurface != null) {
            previewSurface.setOnTouchListener(null);
        }
        AnalyticsTracker.getInstance().pause();
    }

    /**
     * Requests transient music-stream focus, seeks to a saved position above 0, starts playback
     * and hides both intro overlays. Any IllegalStateException from a player in the wrong state is
     * logged.
     */
    public final void resumePlayback() {
        try {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                if (seekPosition > 0) {
                    mediaPlayer.seekTo(seekPosition);
                    seekPosition = -1;
                }
                mediaPlayer.start();
                findViewById(R.id.introSurfaceOverlay).setVisibility(View.GONE);
                findViewById(R.id.introSurfaceFrontOverlay).setVisibility(View.GONE);
            }
        } catch (IllegalStateException e) {
            AppLog.logException(e);
        }
    }

    /**
     * Stores the current position for resumePlayback, pauses and gives up audio focus; this
     * happens only while the player is actually playing.
     */
    public final void pausePlayback() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                seekPosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();
                abandonAudioFocus();
            }
        } catch (IllegalStateException e) {
            AppLog.logException(e);
        }
    }

    /**
     * Clears the auto-exposure and auto-white-balance locks on supported devices and writes them
     * back while the camera is still opened. With the argument true, UnlockExposureRunnable and
     * UnlockWhiteBalanceRunnable are also posted after one second on a Handler bound to the
     * calling thread's looper.
     */
    public final void unlockExposure(boolean lockWhiteBalance) {
        if (camera != null && cameraOpened && camera != null && isRunning)//checks the cam is not null and is available
        {
            synchronized (cameraLock) {
                Camera.Parameters parameters = getCameraParameters();
                if (parameters != null && parameters.isAutoExposureLockSupported()) {
                    parameters.setAutoExposureLock(false);
                    if (lockWhiteBalance) {
                        new Handler().postDelayed(new UnlockExposureRunnable(this), 1000);
                    }
                } else {
                    if (debugEnabled) {
                        AppLog.debug("lockExposure", "Phone does not support AutoExposureLock");
                    }
                }

                if (parameters != null && parameters.isAutoWhiteBalanceLockSupported()) {
                    parameters.setAutoWhiteBalanceLock(false);
                    if (lockWhiteBalance) {
                        new Handler().postDelayed(new UnlockWhiteBalanceRunnable(this), 1000);
                    }
                } else {
                    if (debugEnabled) {
                        AppLog.debug("lockExposure", "Phone does not support AutoWhiteBalanceLock");
                    }
                }
                if ((camera != null)
                        && cameraOpened && (parameters != null)) {
                    setCameraParameters(parameters);
                }
            }
        }
    }

    /**
     * Tap-to-focus. The focus marker is centred on the touch point and faded over one second; the
     * point is turned into a clamped square area, and single autofocus (or macro if auto is
     * missing) is started with that area. It returns early without an opened camera, and any
     * exception is logged.
     */
    public final void focusOnTouch(MotionEvent event, boolean longpress) {
        float x = event.getX();
        float y = event.getY();
        if (camera == null || !cameraOpened) {
            return;
        }

        try {
            if (debugEnabled) {
                AppLog.info(logTag, "focusOnTouch received");
            }
            if (camera != null && isRunning) {
                Camera.Parameters parameters = getCameraParameters();
                // A max focus area count of 0 means the device ignores focus areas, so nothing
                // else is done and needsFocus is left as it was.
                boolean focusSupported = (parameters != null && parameters.getMaxNumFocusAreas() > 0);

                if (!focusSupported) {
                    if (debugEnabled) {
                        AppLog.debug("autofocus", "Camera does not support focus");
                    }
                } else {
                    cancelAutoFocus();
                    if (longpress) {
                        focusImage.setVisibility(View.VISIBLE);
                    } else {
                        focusImage.setVisibility(View.GONE);
                    }
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Margins of half the marker's size centre it on the touch point; a 100-pixel
                    // marker tapped at (540, 960) gets margins (490, 910).
                    params.setMargins((int) (x - focusLayout.getWidth() / 2), (int) (y - focusLayout.getHeight() / 2), 0, 0);
                    focusLayout.setLayoutParams(params);
                    Camera.Parameters currentParameters = getCameraParameters();
                    boolean flag = (currentParameters != null && currentParameters.getMaxNumFocusAreas() > 0) ? true : false;
                    if (flag) {
                        Animation anima = new AlphaAnimation(1f, 0f);
                        anima.setDuration(1000);
                        anima.setFillAfter(true);
                        focusLayout.clearAnimation();
                        focusLayout.startAnimation(anima);
                    }

                    // Map the touch point into the camera's -1000..1000 focus area space
                    Rect focusRect = new Rect((int) x, (int) y, (int) x, (int) y);
                    Rect meteringRect = new Rect((int) x, (int) y, (int) x, (int) y);
                    final int yOffset = focusRect.top;
                    // Axes are swapped: the touch y becomes the horizontal area coordinate, and
                    // the distance from the right edge becomes the vertical one, both scaled
                    // against the other dimension.
                    final int xOffset = previewSurface.getWidth() - focusRect.left;

                    meteringRect.left = yOffset;
                    meteringRect.top = xOffset;
                    meteringRect.right = yOffset;
                    meteringRect.bottom = xOffset;
                    // Example on a 1080 by 1920 preview: a tap at the centre (540, 960) gives
                    // (-105, -105, 105, 105); a tap at (0, 0) gives left -1105 clamped to -1000,
                    // top 895, right -895, bottom 1105 clamped to 1000.
                    meteringRect.left = (int) Math.max(-1000.0f,
                            meteringRect.left * 2000 / previewSurface.getHeight() - 1000 - this.focusRadius);
                    meteringRect.top = (int) Math.max(-1000.0f,
                            meteringRect.top * 2000 / previewSurface.getWidth() - 1000 - this.focusRadius);
                    meteringRect.right = (int) Math.min(1000.0f,
                            meteringRect.right * 2000 / previewSurface.getHeight() - 1000 + this.focusRadius);
                    meteringRect.bottom = (int) Math.min(1000.0f,
                            meteringRect.bottom * 2000 / previewSurface.getWidth() - 1000 + this.focusRadius);

                    // The area uses the first fetched parameters; currentParameters above only
                    // decided whether the marker fades.
                    if (listContains(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO)) {
                        if (debugEnabled) {
                            AppLog.debug("autofocus", "Camera does support FOCUS_MODE_AUTO");
                        }
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        List<Camera.Area> a = new ArrayList<>();
                        a.add(new Camera.Area(meteringRect, 1000));
                        parameters.setFocusAreas(a);
                        // Metering areas are added only when the device supports at least one, so
                        // the exposure point follows the tap only on such devices.
                        if (parameters.getMaxNumMeteringAreas() == 0) {
                            if (debugEnabled) {
                                Log.d("CameraActivity", "metering areas not supported");
                            }
                        } else {
                            parameters
                                    .setMeteringAreas(a);
                        }
                        try {
                            setCameraParameters(parameters);
                            camera.autoFocus(autoFocusCallback);
                        } catch (Exception e) {
                            if (debugEnabled) {
                                AppLog.debug("autofocus", "Can't autoFocus in FOCUS_MODE_AUTO");
                            }
                        }
                    } else {
                        if (debugEnabled) {
                            AppLog.debug("autofocus", "Camera does not support FOCUS_MODE_AUTO");
                        }

                        // Macro mode gets the focus area only, without metering; if neither auto
                        // nor macro is listed, no focus is started.
                        if (listContains(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_MACRO)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                            List<Camera.Area> a = new ArrayList<Camera.Area>();
                            a.add(new Camera.Area(meteringRect, 1000));
                            parameters.setFocusAreas(a);
                            try {
                                setCameraParameters(parameters);
                                camera.autoFocus(autoFocusCallback);
                            } catch (Exception e) {
                                if (debugEnabled) {
                                    AppLog.debug("autofocus", "Can't autoFocus in FOCUS_MODE_MACRO");
                                }
                            }
                        } else {
                            if (debugEnabled) {
                                AppLog.debug("autofocus", "Camera does not support FOCUS_MODE_MACRO");
                            }
                        }
                    }
                    needsFocus = true;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * For any request, UpdateUiRunnable is posted first. Request 100 (returning from full screen)
     * restores listeners and, on RESULT_OK, either closes the screen or restarts the encoder and
     * rebinds the flip button; other codes do nothing more.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        activity.runOnUiThread(new UpdateUiRunnable(this));
        AppLog.info("onActivityResult", "called()");
        switch (requestCode) {
            case 100:
                returnedFromFullscreen = true;
                isRunning = true;
                restoreListeners();
                if (resultCode == Activity.RESULT_OK) {
                    AppLog.debug("onActivityResult", "Returned from fullscreen mode");
                    if (data != null) {
                        String exitToTab = data.getStringExtra("exitToTab");
                        if (exitToTab != null) {
                            if (exitToTab.equals("Feed")) {
                                returnToFeed = true;
                            }
                        }
                    }
                    // handleBackPress does not end this method: after a "Feed" exit, the upload
                    // check and encoder restart below still run.
                    if (returnToFeed) {
                        handleBackPress();
                    }
                    if (data != null) {
                        String uploadPath = data.getStringExtra("fullscreen_return_upload_lansator_dir");
                        // The slice count defaults to 1 when the extra is missing; a null or empty
                        // upload path skips this return.
                        int uploadSlices = data.getIntExtra("fullscreen_return_upload_lansator_slices", 1);
                        Log.d("onActivityResult", "dir " + uploadPath);
                        if (uploadPath != null && !uploadPath.equals("")) {
                            final Intent returnIntent = new Intent();
                            returnIntent.putExtra("fullscreen_return_upload_lansator_dir", uploadPath);
                            returnIntent.putExtra("fullscreen_return_upload_lansator_slices", uploadSlices);
                            setResult(Activity.RESULT_OK, returnIntent);
                            handleBackPress();
                            break;
                        }
                    }
                    if (cameraRecorder != null) {
                        // As in restartEncoder, the restart flag is set under encoderLock before
                        // startEncoder so the encoder thread sees it.
                        synchronized (cameraRecorder.encoderLock) {
                            AppLog.debug("onActivityResult", "setShouldRestartEncoder");
                            cameraRecorder.setShouldRestartEncoder(true);
                        }
                        cameraRecorder.startEncoder();
                    }
                    flipButton.setOnClickListener(flipClickListener);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the shutter button 100 pixels down over 50 ms; DrawableAnimationListener receives the
     * button and the new drawable. shutterButton must be non-null here.
     */
    private void setShutterDrawable(final Drawable drawable) {
        final ImageView button = shutterButton;
        button.animate().translationYBy(100).setDuration(50).setListener(new DrawableAnimationListener(this, button, drawable));
    }

    /**
     * Acts only on the main thread and only while not previewing, storing the first argument as
     * displayRotation; rotation and mode are not used.
     */
    @Override
    public final void onGlobalLayout(int orientation, int rotation, final int mode) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (!isPreviewing) {
                displayRotation = orientation;
            }
        }
    }

    /**
     * Releases the focus requested in resumePlayback by giving back the same listener.
     */
    private void abandonAudioFocus() {
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Loads the newest thumbnail into a Bitmap, then posts the runnable that shows it or the one
     * that handles a missing image.
     */
    public final void showPreviewBitmap() {
        final Bitmap overlayImage = BitmapLoader.loadLatestThumbnail(this, new String[1]);
        if (overlayImage != null) {
            runOnUiThread(new ShowBitmapRunnable(this, overlayImage));
        } else {
            runOnUiThread(new ShowNoBitmapRunnable(this));
        }
    }

    /**
     * Uses the mediaPlayer field rather than the argument: the clip is muted, started and looped
     * again if the tutorial is playing.
     */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        try {
            this.mediaPlayer.setVolume(0, 0);
            this.mediaPlayer.start();
            if (tutorialPlaying) {
                this.mediaPlayer.setLooping(true);
            }
        } catch (IllegalStateException e) {
            AppLog.logException(e);
        }
    }

    /**
     * On ACTION_UP it cancels the pending intro, stops processor capture, clears recordingTouch
     * and removes the preview callback. The finally block always detaches listeners and sends the
     * "Recording" value 354 to cameraHandler when one exists. Every event then still goes to the
     * default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventId = event.getAction();
        switch (eventId) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                if (debugEnabled) {
                    AppLog.info(logTag, "onLongPressUp: " + event.toString());

                }

                handler.removeCallbacks(showIntroRunnable);
                try {
                    if (cameraProcessor != null) {
                        cameraProcessor.stopCapture();
                    }
                    recordingTouch = false;
                    if (camera != null && cameraOpened) {
                        camera.setPreviewCallback(null);
                    }

                } catch (final Exception e) {
                    Log.v("Error", e.toString());
                } finally {
                    final Message msg = Message.obtain();
                    final Bundle recordingData = new Bundle();
                    recordingData.putInt("Recording", 354);
                    msg.setData(recordingData);
                    clearListeners();
                    if (cameraHandler != null) {
                        cameraHandler.sendMessage(msg);
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Initialize camera preview.
     */
    private void startPreview() {
        // Fresh parameters are configured and written before setPreviewDisplay and startPreview,
        // all under cameraLock. After the preview starts, "instant-aec" is written back to "0".
        // Any exception is only logged.
        try {
            synchronized (cameraLock) {
                final Camera.Parameters params = getCameraParameters();
                if (params != null) {
                    configurePreview(params);
                    camera.setPreviewDisplay(previewHolder);
                    camera.startPreview();
                    params.set("instant-aec", "0");
                    setCameraParameters(params);
                }
            }
        } catch (final Exception e) {
            AppLog.error("start_camera", "init_camera: " + e.getMessage());
        }
        // Only the first call on a live activity posts StartPreviewRunnable and clears firstStart;
        // every other call reattaches the touch listener at once.
        if (isFinishing() || !firstStart) {
            if ((previewSurface != null) && (touchListener != null)) {
                previewSurface.setOnTouchListener(touchListener);
            }
        } else {
            new Handler().postDelayed(new StartPreviewRunnable(this), 0);
            firstStart = false;
        }
    }

    /**
     * Delegates to cameraHandler, which exists only after onResume has created the camera thread.
     */
    public final void stopRecording() {
        cameraHandler.stopRecording();
    }

    /**
     * Binds a fresh ShutterClickListener; with no shutter button nothing happens.
     */
    private void setupShutterClick() {
        if (shutterButton != null) {
            shutterButton.setOnClickListener(new ShutterClickListener(this));
        }
    }

    /**
     * Acts only while the tutorial plays: clears the flag, releases and drops the player, and
     * posts ReleasePlayerRunnable to the UI thread.
     */
    private void stopIntroVideo() {
        if (tutorialPlaying) {
            tutorialPlaying = false;
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            } catch (IllegalStateException e) {
                AppLog.logException(e);
            }
            runOnUiThread(new ReleasePlayerRunnable(this));
        }
    }

    /**
     * Events arrive only while registered, from the end of onCreate until onStop.
     */
    @EventSubscription(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(PermissionEvent event) {
        // Runs on a background thread. A null event or one without a lansatorItem leaves the current
        // item in place.
        if ((event != null) && (event.lansatorItem != null)) {
            lansatorItem = event.lansatorItem;
        }
    }
}
