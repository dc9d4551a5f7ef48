/*
 * Forwards every touch on its view to the filter component's trim seek bar. It returns true, so
 * the event counts as consumed and the view's own onTouchEvent is not called.
 */
package com.beltevik.lansator;

import android.view.MotionEvent;
import android.view.View;

class FullScreenActivity$18 implements View.OnTouchListener {
    final FullScreenActivity activity;

    public boolean onTouch(View v, MotionEvent event) {
        activity.filterSelectionComponent.getTrimSeekBar().onTouchEvent(event);
        return true;
    }

    FullScreenActivity$18(FullScreenActivity activity) {
        this.activity = activity;
    }
}
