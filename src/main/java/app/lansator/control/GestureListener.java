package app.lansator.control;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener base class; subclass it for further gesture reactions.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    /** Hook for raw motion events; does nothing by default. */
    public void handleMotion(MotionEvent e) {
    }

}
