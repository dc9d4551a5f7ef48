package app.common;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler of the viewer: turns the touches on the attached view into scrolls, each told with
 * the state of the gesture it belongs to (started on the first scroll after a down, ended on the
 * up).
 */
public class GestureDetector2 {

    public enum GestureState {
        HAS_STARTED,
        HAS_ENDED,
        /** A scroll in the middle of a gesture. */
        INVALID
    }

    public interface GestureListener {
        void onScroll(float x, float y, MotionEvent source, MotionEvent child, GestureState state);
    }

    public boolean zoomEnabled = true;
    public GestureState state = GestureState.INVALID;
    public GestureDetector detector;
    public GestureListener listener;
    public View view;
    public MotionEvent downEvent;

    public GestureDetector2(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                dispatch(distanceX, distanceY, e1, e2);
                if (state == GestureState.HAS_STARTED) {
                    state = GestureState.INVALID;
                }
                return true;
            }
        });
    }

    /** Takes the touches of the view and tells the listener of its scrolls. */
    public void attach(View v, GestureListener l) {
        stop();
        view = v;
        listener = l;
        if (v != null) {
            v.setOnTouchListener((touched, event) -> onTouchEvent(event));
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            state = GestureState.HAS_STARTED;
            downEvent = MotionEvent.obtain(event);
        }
        boolean handled = detector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // the end of the gesture is told as a scroll of no distance
            state = GestureState.HAS_ENDED;
            dispatch(0, 0, downEvent, event);
            state = GestureState.INVALID;
        }
        return handled;
    }

    public void dispatch(float x, float y, MotionEvent source, MotionEvent child) {
        if (listener != null) {
            listener.onScroll(x, y, source, child, state);
        }
    }

    public void stop() {
        if (view != null) {
            view.setOnTouchListener(null);
        }
        view = null;
        listener = null;
    }
}
