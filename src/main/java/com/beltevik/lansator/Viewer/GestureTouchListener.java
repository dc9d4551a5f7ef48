/*
 * Turns raw touches on a bound view into gesture state and listener calls. Each event's raw screen
 * position is made relative to the view. Inside the view it marks that view active and sets the
 * manager's shared gesture state on down and up. It then tells the listener and passes the event
 * to the manager's detector, whose scroll callbacks read that state. Outside the view it only
 * marks the gesture ended.
 */
package com.beltevik.lansator.Viewer;

import android.view.MotionEvent;
import android.view.View;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.LansatorViewer.GestureState;

class GestureTouchListener implements View.OnTouchListener {
    final GestureManager manager;

    GestureTouchListener(GestureManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Example: with the view at screen (100, 200), a raw touch at (150, 260) gives (50, 60); a
        // touch at (90, 260) gives x = -10 and falls outside.
        final int xInScreen = (int) event.getRawX() - location[0];
        final int yInScreen = (int) event.getRawY() - location[1];

        // Touches outside the bounds end the gesture and return false without reaching the
        // detector. The bounds are the view's width and height, matching the view-relative
        // position.
        if (xInScreen < 0 || yInScreen < 0 || xInScreen > v.getWidth() || yInScreen > v.getHeight()) {
            manager.gestureState = GestureState.HAS_ENDED;
        } else {
            AppController.setActiveImageView( v );
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                manager.gestureState = GestureState.HAS_STARTED;
                if (manager.currentListener != null)
                    manager.currentListener.onActionDown( event );
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                manager.gestureState = GestureState.HAS_ENDED;
                if (manager.currentListener != null)
                    manager.currentListener.onActionUp( event );
            }

            manager.gestureDetector.onTouchEvent(event);
            // Returns consumeEvents, which stays false unless it was set by the two-argument
            // constructor.
            return manager.consumeEvents;
        }
        return false;
    }
}
