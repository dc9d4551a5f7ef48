/*
 * Gesture listener that records down and up in the activity's gesture state, moving it from
 * HAS_STARTED to HAS_ENDED over one touch. A single tap animates, a double tap closes fullscreen,
 * and swipes send their px and py to processSwipes.
 */
package com.beltevik.lansator;

import android.view.MotionEvent;

import com.beltevik.lansator.Viewer.GestureListener;

class FullScreenActivity$26 implements GestureListener {
    final FullScreenActivity activity;

    public void onActionDown(MotionEvent e) {
        activity.gestureState = LansatorViewer$GestureState.HAS_STARTED;
    }

    public void onActionUp(MotionEvent e) {
        activity.gestureState = LansatorViewer$GestureState.HAS_ENDED;
    }

    public void onSingleTap() {
        activity.animateSingleTap();
    }

    public void onDoubleTap() {
        activity.closeFullscreen();
    }

    public void onSwipe(float px, float py, LansatorViewer$GestureState state) {
        activity.processSwipes(px, py);
    }

    FullScreenActivity$26(FullScreenActivity activity) {
        this.activity = activity;
    }
}
