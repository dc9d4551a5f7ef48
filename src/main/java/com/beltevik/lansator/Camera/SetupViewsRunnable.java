/*
 * Wires up the camera screen once its views exist: the help, tap-to-focus, thumbnail,
 * camera-switch, flash and press-and-hold listeners. It also starts a background HandlerThread
 * with a ServiceHandler and sends that handler its first message. A tap on the preview container
 * focuses and unlocks exposure, and a double tap locks exposure. Pressing the record circle
 * schedules mLongPressed after 500 ms; releasing it cancels that callback, resets the recording
 * state and messages the handler. An intent extra shouldStartCamera equal to "false" finishes the
 * activity before the switch and record listeners are attached.
 */
package com.beltevik.lansator.Camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.R;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.util.LocalLansatorUtils;

class SetupViewsRunnable implements Runnable {
    final CameraActivity cameraActivity;

    SetupViewsRunnable(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void run() {
        cameraActivity.mRecImage = (View) cameraActivity.findViewById(R.id.rec_image);
        cameraActivity.mLastThumbBt = (ImageView) cameraActivity.findViewById(R.id.screen_button_last_thumb);

        // Kept for the choice below, because getRealMetrics exists only from API 17.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;


        cameraActivity.flash = ((ImageView) cameraActivity.findViewById(R.id.flash_toggle));
        Display display = cameraActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Width from getMetrics, not the real display size; the help click uses it as its scroll
        // target.
        final int widthPixels = metrics.widthPixels;


        // Help click: sets up the tutorial view and enables manual scrolling at once. After 100 ms
        // it brings the scroll view to the front and scrolls it right by one display width, e.g.
        // 1080 px on a display 1080 px wide.
        cameraActivity.findViewById(R.id.camera_help_view_your_lansator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                cameraActivity.configureCameraTutorialView();
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HorizontalScrollView scrollview = (HorizontalScrollView) cameraActivity
                                .findViewById(R.id.horizontal_view_your_lansator);
                        scrollview.bringToFront();
                        if (scrollview != null) {

                            scrollview.smoothScrollTo(widthPixels, 0);
                        }
                    }
                }, 100);
                ((CustomHorizontalScrollView) cameraActivity
                        .findViewById(R.id.horizontal_view_your_lansator)).setDisableScrolling(false);
            }
        });
        cameraActivity.initCustomUI();

        cameraActivity.mPausableThread = null;

        cameraActivity.mCameraFocus = (ImageView) cameraActivity.findViewById(R.id.camera_focus);

        cameraActivity.mPressAndHoldView = (ImageView) cameraActivity
                .findViewById(R.id.recording_circle);
        // Stops any animation still running on the record circle before it becomes the
        // press-and-hold target.
        cameraActivity.mPressAndHoldView.clearAnimation();

        // Start a new thread to get the  post processing going
        cameraActivity.mThread = new HandlerThread("CameraThread2");
        // The thread has to be started before getLooper, which waits until the thread's looper
        // exists; ServiceHandler messages then run on this background thread.
        cameraActivity.mThread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        cameraActivity.mServiceLooper = cameraActivity.mThread.getLooper();

        cameraActivity.mServiceHandler =
                new CameraActivity.ServiceHandler(cameraActivity, cameraActivity.mServiceLooper);
        Message msg;
        Bundle bund;
        // The first message carries key FPQ; how it is handled is defined inside ServiceHandler.
        msg = Message.obtain();

        bund = new Bundle();
        bund.putInt("FPQ", 264);
        msg.setData(bund);

        cameraActivity.mServiceHandler.sendMessage(msg);

        Display display1 = cameraActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics1 = new DisplayMetrics();
        // getRealMetrics includes the system bars; older versions fall back to getMetrics, which
        // may report a smaller height.
        if (currentapiVersion > 16) {
            display1.getRealMetrics(metrics1);
        } else {
            display1.getMetrics(metrics1);
        }
        final int displayHeight = metrics1.heightPixels;

        // Heights of the bands excluded from tap-to-focus: 48 dp at the top and 100 dp at the
        // bottom, converted to pixels.
        final int topBar = UIHelper.convertDpToPixel(48);
        final int anotherBottomBar = UIHelper.convertDpToPixel(100);


        /**
         * listener to start and stop recording video on long press
         */
        cameraActivity.mTouchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // ACTION_MASK strips the pointer index, so events from a second finger match the
                // POINTER cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:

                        // The video should start recording only after the video tutorial overlay is
                        // dismissed.
                        if (!cameraActivity.isIntroVideoDisplayed) {
                            // Recording is triggered only if the finger stays down for 500 ms;
                            // lifting it earlier removes this callback.
                            cameraActivity.mHandler.postDelayed(cameraActivity.mLongPressed, 500);
                        }
                        break;
                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_POINTER_UP:
                        // Cancels a pending long press, so a short tap never starts recording.
                        cameraActivity.mHandler.removeCallbacks(cameraActivity.mLongPressed);
                        // Any exception here is only logged; the finally block still stops the
                        // listeners and sends the Recording message on every release.
                        try {
                            if (cameraActivity.mCameraProcessor != null) {
                                cameraActivity.mCameraProcessor.resetRecordingInfo();
                            }
                            // Reset if recording
                            cameraActivity.setRecordingInProgress(false);

                            if (cameraActivity.mCamera != null && cameraActivity.mCameraStarted) {
                                // Remove preview callback
                                cameraActivity.mCamera.setPreviewCallback(null);
                            }
                        } catch (Exception e) {
                            Log.v("Error", e.toString());
                        } finally {
                            Message msg;
                            Bundle bund;
                            msg = Message.obtain();
                            bund = new Bundle();
                            bund.putInt("Recording", 354);
                            msg.setData(bund);
                            cameraActivity.stopListeners();
                            cameraActivity.mServiceHandler.sendMessage(msg);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        };

        final ViewGroup cameraDisplayForListening = ((ViewGroup) cameraActivity.findViewById(R.id.video_surface_container));


        cameraDisplayForListening.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets the container handle the event itself instead of this
                // listener.
                boolean consume = true;

                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {

                    // Two downs within 500 ms count as a double tap; e.g. a down at 10300 ms after
                    // one at 10000 ms gives 300 and sets the flag. nanoTime divided by 1000000
                    // gives milliseconds.
                    if (System.nanoTime() / 1000000l - cameraActivity.mTapStartTime <= 500) {
                        cameraActivity.mIsDoubleTap = true;
                    }
                    cameraActivity.mTapStartTime = System.nanoTime() / 1000000l;

                    cameraActivity.mCheckToIntercept = true;
                    // A copy of the down event is kept so it can be replayed to the activity if
                    // interception is requested later in the gesture.
                    cameraActivity.mDown = MotionEvent.obtain(motionEvent);
                    cameraActivity.mRequestToInterceptTouchEvents = false;
                } else if (cameraActivity.mRequestToInterceptTouchEvents) {
                    // The saved down event goes to the activity's onTouchEvent, and the flag is
                    // cleared so the replay happens only once.
                    cameraActivity.mRequestToInterceptTouchEvents = false;
                    cameraActivity.onTouchEvent(cameraActivity.mDown);
                } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    // A second finger ends tap handling for the rest of the gesture; later events
                    // go to the checks below as not intercepted.
                    cameraActivity.mCheckToIntercept = false;
                    consume = false;
                } else if (!cameraActivity.mCheckToIntercept) {
                    consume = false;
                } else if (motionEvent.getEventTime()
                        - motionEvent.getDownTime() > 500) {
                    // A press held longer than 500 ms is not a tap, so its events pass through.
                    consume = false;
                } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                        || motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {

                    if (cameraActivity.VERBOSE) {
                        DLog.d("onTouch", "ACTION_UP");
                    }

                    // With topBar 144 px and anotherBottomBar 300 px on a 1920 px display, only y
                    // values from 144 to 1620 act as taps; y 1700 is ignored.
                    boolean isUseableArea = !(motionEvent.getY() < topBar
                            || motionEvent.getY() > displayHeight - anotherBottomBar);
                    if (isUseableArea) {
                        // A double tap locks exposure and clears the flag; a single tap unlocks
                        // exposure and focuses on the touch point.
                        if (cameraActivity.mIsDoubleTap) {
                            cameraActivity.mIsDoubleTap = false;
                            cameraActivity.lockExposure(true);
                        } else {
                            cameraActivity.lockExposure(false);
                            cameraActivity.focusOnTouch(motionEvent);
                        }
                    }

                }
                return consume;
            }
        });

        cameraActivity.mLastThumbBt = (ImageView) cameraActivity.findViewById(R.id.screen_button_last_thumb);
        cameraActivity.mLastThumbBtClickListener = new View.OnClickListener() {
            public void onClick(final View view) {

                cameraActivity.stopSmallTutorial();
                if (cameraActivity.VERBOSE) {
                    DLog.d("CameraActivity", "lastThumbBtAction clicked!");
                }

                if (cameraActivity.mCameraCaptureManager != null) {
                    // Stops the encoder and detaches the preview touch listener before opening the
                    // fullscreen view for the most recent item.
                    cameraActivity.mCameraCaptureManager.waitAndStopEncoder();
                }
                cameraActivity.mSurfaceView.setOnTouchListener(null);
                cameraActivity.startFullscreenActivity(LocalLansatorUtils.getMostRecentLansatorId(view.getContext()));
                // When the preference getter returns true, the save call is made and the thumbnail
                // guide is hidden, so this happens on the first thumbnail tap after that.
                if (AppController.getInstance().getTapThumbnailGuideFromPreferences()) {
                    AppController.getInstance().saveTapThumbnailGuideInPreferences();
                    View guideView = cameraActivity.findViewById(R.id.tap_thumbnail_guide_view);
                    if (guideView != null) {
                        guideView.setVisibility(View.GONE);
                    }
                }

            }
        };
        cameraActivity.mLastThumbBt.setOnClickListener(cameraActivity.mLastThumbBtClickListener);

        cameraActivity.mButtonCameraSwitchClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Nothing in this class clears cameraToggleRequested, so after one switch further
                // taps are ignored until other code resets it.
                if (cameraActivity.cameraToggleRequested || cameraActivity.mWeakSelf.isFinishing()) {
                    return;
                }
                // Thumbnail clicks are off during the switch and restored at the end.
                cameraActivity.mLastThumbBt.setOnClickListener(null);
                // The flash state is saved before toggleFlash(false) turns it off for the switch,
                // and toggleFlash(false) is called again afterwards if it was on.
                boolean isflashOn = cameraActivity.isFlashOn;
                if (cameraActivity.isFlashOn) {
                    cameraActivity.toggleFlash(false);
                }
                if (cameraActivity.mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    // request camera switch to front
                    cameraActivity.cameraToggleRequested = true;

                    // Preview stop and camera switch run together under mCameraLock, so other
                    // holders of the lock never see a half-switched camera.
                    synchronized (cameraActivity.mCameraLock) {
                        if (cameraActivity.mCamera != null && cameraActivity.mCameraStarted) {
                            cameraActivity.mCamera.stopPreview();
                        }
                        cameraActivity.switchToFrontCamera();
                    }

                } else if (cameraActivity.mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraActivity.cameraToggleRequested = true;
                    synchronized (cameraActivity.mCameraLock) {
                        if (cameraActivity.mCamera != null && cameraActivity.mCameraStarted) {
                            cameraActivity.mCamera.stopPreview();
                        }
                        cameraActivity.switchToBackCamera();
                    }
                }
                if (isflashOn) {
                    cameraActivity.toggleFlash(false);
                }
                cameraActivity.mLastThumbBt.setOnClickListener(cameraActivity.mLastThumbBtClickListener);
            }
        };

       // check if phone has flash and set...

        PackageManager manager = cameraActivity.mWeakSelf.getPackageManager();
        // The flash button is shown only when the device reports a camera flash.
        if (manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            cameraActivity.mIsAbleToUseFlashlight = true;
            cameraActivity.findViewById(R.id.flash_toggle).setVisibility(View.VISIBLE);

        } else {
            cameraActivity.mIsAbleToUseFlashlight = false;
            cameraActivity.findViewById(R.id.flash_toggle).setVisibility(View.GONE);
        }

        // The flash button gets a click listener, which calls toggleFlash(true), only while flash
        // is not disabled.
        if (cameraActivity.flashDisabled == false) {
            cameraActivity.flashButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cameraActivity.toggleFlash(true);
                }
            };
            cameraActivity.flash.setOnClickListener(cameraActivity.flashButtonListener);
        }
        // Set before the early exit below, so it is true even when the activity finishes right
        // away.
        cameraActivity.mSetupComplete = true;
        //don't start camera

        String v = cameraActivity.getIntent().getExtras() != null ? cameraActivity.getIntent()
                .getExtras().getString("shouldStartCamera") : null;
        // Only the exact string "false" causes the exit; a missing or different value continues.
        // In that case the result is RESULT_CANCELED with action "finished", and no transition
        // animation plays.
        if (v != null && v.equals("false")) {
            Intent intent = new Intent();
            intent.putExtra("action", "finished");
            cameraActivity.setResult(Activity.RESULT_CANCELED, intent);
            cameraActivity.finish();
            // no animations
            cameraActivity.overridePendingTransition(0, 0);
            return;
        }
        // Enable camera switch control if we have at least 2 cameras
        if (cameraActivity.mIsFrontCameraSupported && cameraActivity.mIsBackCameraSupported) {
            cameraActivity.mButtonCameraSwitch.setOnClickListener(cameraActivity.mButtonCameraSwitchClickListener);
        } else {
            cameraActivity.mButtonCameraSwitch.setVisibility(View.GONE);
        }
        // Attached last, so press-and-hold recording is possible only once all the setup above has
        // run.
        cameraActivity.mPressAndHoldView.setOnTouchListener(cameraActivity.mTouchListener);
    }
}
