/*
 * Carries one scroll's distances and gesture state to a pool thread, then forwards them to
 * whatever listener the manager holds when it runs.
 */
package com.beltevik.lansator.Viewer;

import com.beltevik.lansator.LansatorViewer.GestureState;

class SwipeRunnable implements Runnable {
    final GestureManager manager;
    final float swipeX, swipeY;
    final GestureState gestureState;
    SwipeRunnable(GestureManager manager, float swipeX, float swipeY, GestureState gestureState) {
        this.manager = manager;
        this.swipeX = swipeX;
        this.swipeY = swipeY;
        this.gestureState = gestureState;
    }

    @Override
    public void run() {
        // Reading the field once into a local means a stop between the check and the call cannot
        // null it.
        GestureListener listener = manager.currentListener;
        if (listener != null)
        listener.onSwipe(swipeX, swipeY, gestureState);
    }
}
