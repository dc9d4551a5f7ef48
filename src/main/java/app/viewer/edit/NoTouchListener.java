/*
 * Returns true for every touch, so the view it is set on consumes the event; EditorPreviewView
 * installs it on itself.
 */
package app.viewer.edit;

import android.view.MotionEvent;
import android.view.View;

public class NoTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // consume every touch
        return true;
    }
}
