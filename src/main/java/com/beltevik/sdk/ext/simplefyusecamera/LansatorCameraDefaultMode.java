/*
 * Maps touch gestures on the camera preview to the camera's focus and exposure calls. init builds
 * a GestureDetector whose listener sends single taps to handleFocus, double taps to
 * handleFocusAndExposure and long presses to handleExposure on the SimpleLansatorCamera passed in.
 * getGestureDetector returns null until init has run. onRecorderReady and configure do nothing
 * here, leaving them to subclasses.
 */
package com.beltevik.sdk.ext.simplefyusecamera;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.camera2.Recorder;
import sdk.impl.core.ext.camera.mode.CameraMode;

import com.beltevik.sdk.camera.recorder.LansatorRecorder;

public class LansatorCameraDefaultMode implements CameraMode {
    public GestureDetector gestureDetector;
    public SimpleLansatorCamera camera;

    @Override
    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    @Override
    public void init(final Context env, SimpleLansatorCamera camera) {
        this.camera = camera;

        this.gestureDetector = new GestureDetector(env, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the touch listener return true, so the view keeps
                // delivering the rest of the gesture and taps and long presses can be detected.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                handleSingleTap(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                handleDoubleTap(e);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scrolls are left unconsumed.
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                LansatorCameraDefaultMode.this.handleLongPress(e);
            }
        });
    }

    public void handleDoubleTap(MotionEvent e) {
       camera.handleFocusAndExposure(e);
    }

    public void handleSingleTap(MotionEvent e) {
        camera.handleFocus(e);
    }

    public void handleLongPress(MotionEvent e) {
        camera.handleExposure(e);
    }

    @Override
    public void onRecorderReady(Recorder camera, LansatorRecorder recorder) {

    }

    @Override
    public void configure(SimpleLansatorCamera.Settings2 settings2) {

    }
}
