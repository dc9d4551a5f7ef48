package com.beltevik.lansator.Viewer;

import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureSimpleListener extends GestureDetector.SimpleOnGestureListener {
    final GestureManager manager;

    GestureSimpleListener(GestureManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {

        // Tap callbacks run synchronously on the thread that delivers the touch events.
        if (manager.currentListener != null)
        manager.currentListener.onDoubleTap();

        return super.onDoubleTap(event);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The distances are the change since the last scroll callback, not running totals. Each
        // scroll gets its own runnable holding its distances and gesture state, so none is lost or
        // sent twice. The listener's onSwipe then runs on the shared pool, not on the UI thread.
        GestureManager.service.submit(new SwipeRunnable(manager, distanceX, distanceY, manager.gestureState));
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {

        if (manager.currentListener != null)
        manager.currentListener.onSingleTap();

        return super.onSingleTapUp(event);
    }
};
