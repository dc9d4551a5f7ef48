package com.beltevik.lansator.Viewer;

import android.view.MotionEvent;

import com.beltevik.lansator.LansatorViewer;

/**
 * Interface to notify {@link GestureManager} events.
 */
public interface GestureListener {

    /**
     * The gesture detector registered a scroll.
     * @param swipeX x scroll distance
     * @param swipeY y scroll distance
     * @param gestureState Whether the gesture has started or ended
     */
    void onSwipe(float swipeX, float swipeY, LansatorViewer.GestureState gestureState);

    /**
     * ontouched down
     */
    void onActionDown(MotionEvent event);

    /**
     * when the touch is taken up from the viewer
     */
    void onActionUp(MotionEvent event);

    /**
     * double tap on the view
     */
    void onDoubleTap();

    /**
     * single tap up on the view
     */
    void onSingleTap();
}
