/*
 * Runs the camera screen on a SurfaceView. The surface holder callbacks pass creation and
 * destruction to the base camera activity, and createCameraConfig points the shared CameraConfig
 * at that surface. Lifecycle callbacks from the base class drive the UI here: error dialogs, the
 * shutter loading animation, the focus marker, and a toggle button shown according to camera
 * characteristics. Zoom state lives in zoomedIn, and toggles are gated by the single-permit
 * transitionSemaphore. Static accessors let code outside the class read and write private fields
 * through an activity reference. Resuming registers a battery receiver, which pausing removes, and
 * starts a ResumeTask and a worker thread.
 */
package com.beltevik.lansator.camera.sdk;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.utils.BatteryBroadcastReceiver;
import com.beltevik.lansator.views.widgets.ChannelsGridView;
import com.beltevik.lansator.views.widgets.CustomHorizontalScrollView;

import java.util.List;
import java.util.concurrent.Semaphore;

import unnamed.BatteryCallback;
import unnamed.CameraCharacteristics;
import unnamed.CameraConfig;
import unnamed.CameraException;
import unnamed.CameraMode;
import unnamed.CameraSession;
import unnamed.CameraStartTask;
import unnamed.CaptureCancelledRunnable;
import unnamed.CaptureStartedRunnable;
import unnamed.CaptureStoppedRunnable;
import unnamed.Channel;
import unnamed.ChannelList;
import unnamed.ChannelsAdapter;
import unnamed.ChannelsCloseClickListener;
import unnamed.ChannelsScrollRunnable;
import unnamed.DebugLog;
import unnamed.DelayedStartRunnable;
import unnamed.DialogHelper;
import unnamed.DismissClickListener;
import unnamed.EnterTransitionLayoutListener;
import unnamed.GalleryClickListener;
import unnamed.IconSwapAnimatorListener;
import app.shared.base.logging.Logger;
import unnamed.PermissionDialogClickListener;
import unnamed.ProcessingFinishedRunnable;
import unnamed.ResourceColors;
import unnamed.RestoreZoomRunnable;
import unnamed.ResumeTask;
import unnamed.SettingsClickListener;
import unnamed.SettingsResetRunnable;
import unnamed.SurfaceTouchListener;
import unnamed.SurfaceViewPreview;
import unnamed.SwitchClickListener;
import unnamed.ToggleClickListener;
import unnamed.ViewAnimations;
import unnamed.ViewUtils;
import unnamed.WorkerRunnable;
import unnamed.ZoomChangedRunnable;

/**
 * Implements SurfaceHolder.Callback so the preview surface's lifecycle reaches the camera code,
 * and BatteryCallback so the battery receiver registered in onResume can report back to this
 * instance.
 */
public class SurfaceViewCameraActivity extends BaseCameraActivity implements SurfaceHolder.Callback, BatteryCallback {
  private static final String TAG = "SurfaceViewCamera";

  /**
   * Assigned by onProcessingStarted from the text animation it starts; readable elsewhere through
   * getLoadingAnimator.
   */
  private ObjectAnimator loadingAnimator;
  private ImageView previewImage;

  private AlertDialog permissionDialog;
  private AlertDialog exitDialog;
  private AlertDialog infoDialog;
  public AlertDialog messageDialog;
  private AlertDialog errorDialog;

  private BatteryBroadcastReceiver batteryReceiver;

  private ImageView galleryButton;
  private ImageView settingsButton;
  private ImageView toggleButton;

  private RelativeLayout focusLayout;
  private ImageView focusIndicator;
  private View overlayView;

  /**
   * Set true by openCamera and false by configureCaptureOptions; initListeners reads it to decide
   * whether to install click listeners on the toggle button.
   */
  private boolean cameraOpen = false;

  private SurfaceView surfaceView;
  /**
   * One permit, fair ordering. Callers use tryAcquire, so a toggle requested while another
   * transition holds the permit is dropped rather than queued.
   */
  public Semaphore transitionSemaphore = new Semaphore(1, true);

  private boolean zoomedIn = false;

  private android.view.View.OnClickListener switchClickListener = null;

  /**
   * Consumed once by onProcessingStarted: when true it is cleared there and the app settings are
   * reset.
   */
  public boolean restartPending = false;

  // Shared lock and wait time (in nanoseconds) used by helper tasks
  private final Object lock = new Object();
  /**
   * 50,000,000 ns, which is 50 ms.
   */
  private long waitNanos = 50000000L;

  /**
   * Returns the value it stored, so a caller can use the assignment as an expression.
   */
  public static long setWaitNanos(SurfaceViewCameraActivity activity, long value) {
    activity.waitNanos = value;
    return value;
  }

  public static ImageView getSettingsButton(SurfaceViewCameraActivity activity) {
    return activity.settingsButton;
  }

  /**
   * A null bitmap hides the snapshot view entirely; a non-null one is shown over a background
   * taken from a colour resource.
   */
  public static void showSnapshot(SurfaceViewCameraActivity activity, Bitmap bitmap) {
    if (bitmap != null) {
      activity.previewImage.setImageBitmap(bitmap);
      activity.previewImage.setBackgroundColor(ResourceColors.getColor(activity, 2131624064));
      activity.previewImage.setVisibility(View.VISIBLE);
    } else {
      activity.previewImage.setVisibility(View.GONE);
    }
  }

  public static void animateToggleIcon(SurfaceViewCameraActivity activity, Drawable newIcon) {
    activity.animateIcon(newIcon);
  }

  /**
   * The screen width is read before inflation and later passed to the scroll runnable, so the
   * scroll offset does not depend on whether this is the first call.
   */
  public static void showChannels(SurfaceViewCameraActivity activity, View view) {
    Display display = activity.getWindowManager().getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    int screenWidth = metrics.widthPixels;

    // Inflate the channels page only once
    ViewStub stub = (ViewStub) activity.findViewById(2131755241);
    // ViewStub removes itself from the hierarchy when inflated, so on later calls this lookup
    // returns null and the sizing and adapter setup below are skipped.
    if (stub != null) {
      stub.inflate();
      View channelsPage = activity.findViewById(2131755261);

      Display pageDisplay = activity.getWindowManager().getDefaultDisplay();
      DisplayMetrics pageMetrics = new DisplayMetrics();
      pageDisplay.getMetrics(pageMetrics);
      int pageWidth = pageMetrics.widthPixels;

      // The container is two pages wide so both pages fit side by side; on a 1080 px wide screen
      // it becomes 2160 px, and each child below gets 1080 px.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pageWidth * 2, ViewGroup.LayoutParams.MATCH_PARENT);
      ((LinearLayout) activity.findViewById(2131755239)).setLayoutParams(params);
      channelsPage.setLayoutParams(new FrameLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
      activity.findViewById(2131755240).setLayoutParams(new LinearLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
      ((ImageView) activity.findViewById(2131755263)).setOnClickListener(new ChannelsCloseClickListener(activity));

      ChannelsGridView channelsGrid = (ChannelsGridView) activity.findViewById(2131755264);
      // The channel list is built from resources and handed to a fresh adapter, which happens only
      // on the inflating call.
      List<Channel> channels = ChannelList.fromResources(activity.getResources());
      channelsGrid.setAdapter(new ChannelsAdapter(activity, channels));
    }

    // Runs on every call and is delayed 100 ms, which gives a newly inflated layout time to be
    // measured before the scroll. Scrolling is then re-enabled on the horizontal scroll view.
    view.postDelayed(new ChannelsScrollRunnable(activity, screenWidth), 100L);
    ((CustomHorizontalScrollView) activity.findViewById(2131755238)).setDisableScrolling(false);
  }

  /**
   * Static bridge to the private toggleZoom, for code that holds an activity reference.
   */
  public static void performToggleZoom(SurfaceViewCameraActivity activity, boolean animate) {
    activity.toggleZoom(animate);
  }

  public static boolean isZoomedIn(SurfaceViewCameraActivity activity) {
    return activity.zoomedIn;
  }

  /**
   * Writes the flag directly, without taking transitionSemaphore and without changing the preview
   * or the icon.
   */
  public static boolean setZoomedIn(SurfaceViewCameraActivity activity, boolean value) {
    activity.zoomedIn = value;
    return value;
  }

  public static View getOverlayView(SurfaceViewCameraActivity activity) {
    return activity.overlayView;
  }

  public static ObjectAnimator getLoadingAnimator(SurfaceViewCameraActivity activity) {
    return activity.loadingAnimator;
  }

  public static Object getLock(SurfaceViewCameraActivity activity) {
    return activity.lock;
  }

  public static long getWaitNanos(SurfaceViewCameraActivity activity) {
    return activity.waitNanos;
  }

  public static ImageView getPreviewImage(SurfaceViewCameraActivity activity) {
    return activity.previewImage;
  }

  @Override
  protected final int getLayoutId() {
    return R.layout.activity_surface_camera;
  }

  @Override
  protected final void initViews() {
    // Registering this activity as the holder callback is what routes surfaceCreated and
    // surfaceDestroyed to the base class.
    surfaceView = (SurfaceView) findViewById(R.id.surface);
    surfaceView.getHolder().addCallback(this);

    surfaceView.setOnTouchListener(new SurfaceTouchListener(this));
  }

  @Override
  protected final CameraConfig createCameraConfig() {
    // Mutates and returns the shared instance. It needs surfaceView to have been assigned by
    // initViews, otherwise the preview target wraps null.
    CameraConfig cameraConfig = CameraConfig.getInstance();

    DebugLog.print(CameraConfig.TAG, "Camera use SurfaceView");

    cameraConfig.previewTarget = new SurfaceViewPreview(surfaceView);

    return cameraConfig;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    onSurfaceCreated();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // Size changes are only logged; nothing is forwarded to the camera.
    Logger.info("SurfaceViewCamera", "Surface changed to " + width + "x" + height);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    onSurfaceDestroyed();
  }

  @Override
  protected final void initListeners() {
    // On a first call toggleButton has not been looked up yet, so resetSwitchListener does
    // nothing. When the camera is not open, the SwitchClickListener set a few steps later replaces
    // whatever listener was installed here.
    if (!cameraOpen) {
      resetSwitchListener();
    }

    settingsButton = (ImageView) findViewById(R.id.settings_view);
    settingsButton.setOnClickListener(new SettingsClickListener(this));

    toggleButton = (ImageView) findViewById(R.id.capture_auto_draw_view);
    if (!cameraOpen) {
      switchClickListener = new SwitchClickListener(this);
      toggleButton.setOnClickListener(switchClickListener);
    }

    galleryButton = (ImageView) findViewById(R.id.gallery_view);
    galleryButton.setOnClickListener(new GalleryClickListener(this));

    focusLayout = (RelativeLayout) findViewById(R.id.focus_layout);
    focusIndicator = (ImageView) findViewById(R.id.focus_indicator);
    overlayView = findViewById(R.id.overLayOfSurfaceView);
    previewImage = (ImageView) findViewById(R.id.snapshotView);
  }

  @Override
  public final void onPermissionsChanged() {
    // The isFinishing guard keeps repeated callbacks from releasing camera resources and finishing
    // a second time. overridePendingTransition(0, 0) after finish suppresses the exit animation.
    if (!isFinishing()) {
      Logger.debug(TAG, "closeCameraAndFinish");
      CameraSession.releaseCameraResources();
      setResult(RESULT_OK, new Intent());
      finish();
      overridePendingTransition(0, 0);
    }
  }

  private void resetSwitchListener() {
    if (toggleButton != null) {
      toggleButton.setOnClickListener(new ToggleClickListener(this));
    }
  }

  /**
   * Slides the button 100 px down, relative to its current offset, over 50 ms. The icon swap is
   * left to IconSwapAnimatorListener when that animation ends.
   */
  private void animateIcon(final Drawable newIcon) {
    final ImageView buttonView = toggleButton;
    buttonView.animate()
            .translationYBy(100)
            .setDuration(50).setListener(new IconSwapAnimatorListener(this, buttonView, newIcon));

  }

  /**
   * tryAcquire does not block: if a transition already holds the permit, the call returns with
   * zoomedIn unchanged.
   */
  private void toggleZoom(boolean animate) {
    if (transitionSemaphore.tryAcquire()) {

      zoomedIn = !zoomedIn;

      if (animate) {
        if (zoomedIn) {
          // Zooming in shows the next icon and zooming out shows the close icon, both tinted with
          // the theme's main text colour.
          Drawable icon = ViewUtils.getDrawable(this, R.drawable.ic_next_accent_24dp, ViewUtils.resolveAttribute(this, R.attr.theme_text_main));
          animateIcon(icon);
        } else {
          Drawable icon = ViewUtils.getDrawable(this, R.drawable.ic_close_accent_24dp, ViewUtils.resolveAttribute(this, R.attr.theme_text_main));
          animateIcon(icon);
        }
      }

      // Outside CAMERA_ZOOM the zoom is simulated. The preview shrinks to 80% on a white parent
      // and screen brightness is forced to 1.0. Zooming out restores full scale, a transparent
      // parent and BRIGHTNESS_OVERRIDE_NONE, which returns brightness to the system setting.
      if (cameraMode != CameraMode.CAMERA_ZOOM) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        if (zoomedIn) {
          ((ViewGroup)surfaceView.getParent()).setBackgroundColor(Color.WHITE);
          surfaceView.animate().scaleX(0.8f).scaleY(0.8f).start();

          layoutParams.screenBrightness = 1.0f;

        } else {

          ((ViewGroup)surfaceView.getParent()).setBackgroundColor(Color.TRANSPARENT);
          surfaceView.animate().scaleX(1.0f).scaleY(1.0f).start();

          layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        // Changes to the attributes object take effect only once they are set back on the window.
        getWindow().setAttributes(layoutParams);

      } else {
        // In CAMERA_ZOOM mode the camera applies the zoom itself.
        camera.setZoomed(zoomedIn);
      }

      // When animated, the semaphore is released by the icon animation listener.
      if (!animate) {
        transitionSemaphore.release();
      }
    }
  }

  @Override
  protected final void switchCamera() throws CameraException {

    // The state is captured first because toggleZoom(false) flips zoomedIn. If another transition
    // holds the permit, that reset is skipped and zoomedIn stays true through the switch.
    boolean isZoomedIn = zoomedIn;
    // Reset the zoom before switching; it is restored afterwards.
    if (zoomedIn) {
      toggleZoom(false);
    }

    super.switchCamera();

    if (isZoomedIn) {
      // Posted rather than run inline, so the restore happens in a later message on this thread's
      // looper, after super.switchCamera has returned.
      new Handler().post(new RestoreZoomRunnable(this));
    }
  }

  @Override
  protected final void onFocusPointSet(final float x, final float y, boolean autoFocus) {
    // The indicator image shows only for auto focus; the surrounding layout is repositioned and
    // faded in both cases.
    if (autoFocus) {
      focusIndicator.setVisibility(View.VISIBLE);
    } else {
      focusIndicator.setVisibility(View.GONE);
    }

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Margins centre the layout on the touch point: for x = 500 and a width of 120, the left
    // margin is 500 - 60 = 440. The half-width uses integer division.
    params.setMargins((int) (x - (focusLayout.getWidth() / 2)), (int) (y - (focusLayout.getHeight() / 2)), 0, 0);
    focusLayout.setLayoutParams(params);

    Animation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
    fadeOutAnim.setDuration(1000);
    // fillAfter keeps the layout transparent after the one-second fade. clearAnimation first
    // cancels a running fade, so a new tap restarts it from full opacity.
    fadeOutAnim.setFillAfter(true);
    focusLayout.clearAnimation();
    focusLayout.startAnimation(fadeOutAnim);

  }

  @Override
  protected final void onZoomChanged(boolean zoomedIn) {
    // runOnUiThread puts the view work on the UI thread whichever thread reports the event; the
    // same holds for the capture callbacks below.
    runOnUiThread(new ZoomChangedRunnable(this, zoomedIn));
  }

  @Override
  public final void onCaptureStopped() {
    runOnUiThread(new CaptureStoppedRunnable(this));
  }

  @Override
  public final void onCaptureStarted() {
    runOnUiThread(new CaptureStartedRunnable(this));
  }

  @Override
  public final void showForcedSafeModeDialog() {
    AlertDialog dialog = null;
    String safeMessage =
            getResources().getString(R.string.messages_forcedSafeMode);
    // Any earlier exit dialog is dismissed and the field cleared. If the activity is finishing, no
    // dialog is built and exitDialog stays null.
    ViewUtils.dismissDialog(exitDialog);
    exitDialog = null;

    if (!isFinishing()) {
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      dialogBuilder.setMessage(safeMessage)
              .setCancelable(false)
              .setPositiveButton(getResources().getString(R.string.action_ok), new DismissClickListener());

      AlertDialog createdDialog = dialogBuilder.create();
      createdDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      // Copies the activity's current system UI visibility flags onto the dialog's decor view.
      createdDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
      createdDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      createdDialog.show();
      dialog = createdDialog;
    }
    exitDialog = dialog;
  }

  @Override
  public final void onCaptureCancelled() {
    runOnUiThread(new CaptureCancelledRunnable(this));
  }

  @Override
  protected final void onProcessingStarted() {
    // Settings are reset on the calling thread, and the UI refresh that follows is posted to the
    // UI thread.
    if (restartPending) {
      restartPending = false;

      appSettings.resetSettings();

      runOnUiThread(new SettingsResetRunnable(this));
    }

    shutterButton.setImageResource(R.drawable.ic_icon_loading);
    Animation rotate = AnimationUtils.loadAnimation(shutterButton.getContext(), R.anim.indefinite_rotate_animation);
    // The shutter spins indefinitely at 3000 ms per cycle until other code clears the animation.
    rotate.setRepeatCount(Animation.INFINITE);
    rotate.setDuration(3000);
    shutterButton.startAnimation(rotate);

    View indicator = findViewById(R.id.thumnail_circle_progressBar);
    indicator.setVisibility(View.GONE);
    indicator.clearAnimation();

    // The overlay is made visible first so that fadeOut starts from a shown view.
    overlayView.setVisibility(View.VISIBLE);
    ViewAnimations.fadeOut(overlayView);

    // Kept in loadingAnimator so other code can reach the running text animation through
    // getLoadingAnimator.
    loadingAnimator = ViewAnimations.startTextAnimation((TextView)this.findViewById(R.id.snapshotTakingText));

  }

  @Override
  protected final void onProcessingFinished() {

    runOnUiThread(new ProcessingFinishedRunnable(this));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(null);

    // Dependency injection runs before any code below that may use injected fields.
    AppController.getInstance().getAppComponent().inject(this);

    // The enter transition runs only on a fresh create, not on restore, and only on Lollipop or
    // later. It is skipped only when the intent explicitly sets BUNDLE_ANIMATE to false, since a
    // missing extra defaults to true.
    if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Intent additionalInfo = getIntent();
      if (additionalInfo.getBooleanExtra("BUNDLE_ANIMATE", true)) {
        // Hide the content until the first layout pass, then run the enter transition.
        View contentView = findViewById(2131755172);
        contentView.setVisibility(View.INVISIBLE);
        ViewTreeObserver observer = contentView.getViewTreeObserver();
        // Adding a listener to an observer that is no longer alive throws IllegalStateException,
        // hence the check.
        if (observer.isAlive()) {
          observer.addOnGlobalLayoutListener(new EnterTransitionLayoutListener(this, contentView));
        }
      }
    }

    CameraStartTask runnable = new CameraStartTask(this);
    // A zero delay still defers the start until after onCreate returns, because it runs as a later
    // message on the main looper.
    new Handler().postDelayed(new DelayedStartRunnable(runnable), 0);
  }

  @Override
  protected void onResume() {
    super.onResume();

    Logger.debug(TAG, "onResume event received.");

    // The null check prevents registering a second receiver; onPause unregisters it and clears the
    // field so the next resume registers again.
    if (batteryReceiver == null) {
      IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

      batteryReceiver = new BatteryBroadcastReceiver();

      this.registerReceiver(batteryReceiver, ifilter);
      batteryReceiver.callback = this;
    }

    // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of waiting
    // on the default serial executor.
    new ResumeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    startWorker();
  }

  @Override
  protected void onPause() {
    super.onPause();

    Logger.debug(TAG, "onPause event received.");

    if (batteryReceiver != null) {
      this.unregisterReceiver(batteryReceiver);
      batteryReceiver = null;
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    ViewUtils.dismissDialog(permissionDialog);
    ViewUtils.dismissDialog(errorDialog);
    ViewUtils.dismissDialog(messageDialog);
    ViewUtils.dismissDialog(exitDialog);
    ViewUtils.dismissDialog(infoDialog);
  }

  @Override
  public final void configureCaptureOptions() {
    // Marks the camera as not open and puts the ToggleClickListener back on the toggle button if
    // it exists.
    cameraOpen = false;

    resetSwitchListener();
  }

  @Override
  public final void openCamera() {
    // Forces zoom out, but only when the permit is free. The permit taken here is not released
    // within this method.
    cameraOpen = true;

    // Reset zoom.

    View buttonView = toggleButton;
    if (buttonView != null) {
      if (transitionSemaphore.tryAcquire()) {

        Drawable icon = ViewUtils.getDrawable(this, R.drawable.ic_close_accent_24dp, ViewUtils.resolveAttribute(this, R.attr.theme_text_main));
        animateIcon(icon);

        zoomedIn = false;

        if (camera != null) {
          camera.setZoomed(zoomedIn);
        }

        // With the listener cleared, taps on the toggle do nothing until another method installs a
        // listener.
        buttonView.setOnClickListener(null);
      }
    }

  }

  @Override
  public final void setupZoomControls() {
    ViewUtils.dismissDialog(errorDialog);
    ViewUtils.dismissDialog(permissionDialog);
  }

  @Override
  public final void startBackgroundWork() {
    ViewUtils.dismissDialog(permissionDialog);

    // A new memory-warning dialog is created only if none is showing, so repeated calls do not
    // stack dialogs; any permission dialog is dismissed first.
    if (errorDialog == null || !errorDialog.isShowing()) {
      errorDialog = DialogHelper.createDialog(this, false, R.string.dialog_warning_title, R.string.messages_memoryError, R.string.action_ok, null);
    }
  }

  @Override
  public final void stopCamera() {
    ViewUtils.dismissDialog(errorDialog);

    // Same pattern for the camera-error dialog: the error dialog is dismissed, and a new dialog
    // with its own click listener is built only if none is showing.
    if (permissionDialog == null || !permissionDialog.isShowing()) {
      permissionDialog = DialogHelper.createDialog(this, false, R.string.dialog_warning_title, R.string.cameraError, 2131230887, new PermissionDialogClickListener(this));
    }
  }

  @Override
  protected final void onCameraStarted() {
    CameraSession.prepareCameraUi();

    // The toggle button is visible only when the characteristics for the current mode report
    // SUPPORTS_PREVIEW_TOGGLE as true.
    if (camera.getCharacteristics(cameraMode).get(CameraCharacteristics.SUPPORTS_PREVIEW_TOGGLE).booleanValue()) {
      toggleButton.setVisibility(View.VISIBLE);
    } else {
      toggleButton.setVisibility(View.GONE);
    }

  }

  @Override
  protected final void onLocationChanged(String type) {
    // The type argument is ignored; each location change starts another worker thread.
    startWorker();
  }

  /**
   * Each call creates and starts a new thread without keeping a reference to it, so calls from
   * onResume and onLocationChanged add up.
   */
  private void startWorker() {
    new Thread(new WorkerRunnable(this)).start();
  }

}
