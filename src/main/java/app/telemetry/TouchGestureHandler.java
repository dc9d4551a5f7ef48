/*
 * Turns touches into two callbacks: a two-finger drag, reported as focus movement in pixels, and a
 * pinch, reported as the ratio between successive spans. Each event first goes to a
 * ScaleGestureDetector, which calls onScaleBegin and onScale. handleTouch then follows the
 * detector's focus point itself.
 */
package app.telemetry;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class TouchGestureHandler implements ScaleGestureDetector.OnScaleGestureListener
{
    public boolean gestureActive = false;
    public PointF lastFocus = new PointF();
    public float lastSpan = 0.0f;

    public ScaleGestureDetector detector = null;
    public Listener listener = null;

    // interface to provide event handler for different client needs.
    public interface Listener
    {
        // scroll view with x / y screen coordinates
        void rotateByPixels(float dx, float dy);

        // scale view by the given factor around the focus point
        void scaleBy(float scale, float focusX, float focusY);
    }

    // event parsing
    public boolean handleTouch(MotionEvent event)
    {
        detector.onTouchEvent(event);

        // A lift with at most two pointers ends the drag. The next two-finger event only stores
        // the focus, so no jump is reported.
        if (((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                || (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) && event.getPointerCount
                () <= 2)
        {
            // finger lifted - reset
            gestureActive = false;
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2)
        {
            // on two touches
            if (gestureActive)
            {
                // active drag in progress
                float dx = detector.getFocusX() - lastFocus.x;
                float dy = detector.getFocusY() - lastFocus.y;

                // Moves under 1 pixel on both axes are not reported. lastFocus still moves, so
                // sub-pixel motion is lost rather than added up.
                if (this.listener != null && (Math.abs(dx) >= 1.0f || Math.abs(dy) >= 1.0f))
                {
                    this.listener.rotateByPixels(dx, dy);
                }

                lastFocus.set(detector.getFocusX(), detector.getFocusY());
            } else
            {
                // new drag
                lastFocus.set(detector.getFocusX(), detector.getFocusY());
                gestureActive = true;
            }
        }
        // The return value tells whether a two-finger drag is in progress.
        return gestureActive;
    }

    // TouchGesture constructor. Provide an application context and a optional listener implementation.
    public TouchGestureHandler(Context applicationContext, Listener listener)
    {
        super();
        this.detector = new ScaleGestureDetector(applicationContext, this);
        this.listener = listener;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        // 2.0 is used only if onScale runs while lastSpan is 0, since onScaleBegin normally sets
        // it first. For example, a span going from 200 to 220 gives 1.1.
        float deltaScale = 2.0f; // first scale call

        if (this.lastSpan > 0.0f)
        {
            deltaScale = detector.getCurrentSpan() / this.lastSpan;
        }

        lastSpan = detector.getCurrentSpan();

        // Ratios within 0.1% of 1 are skipped. lastSpan is updated anyway, so these small changes
        // don't build up.
        if (deltaScale < 0.999f || deltaScale > 1.001f)
        {
            if (this.listener != null)
            {
                this.listener.scaleBy(deltaScale, detector.getFocusX(), detector.getFocusY());
            }
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        lastSpan = detector.getCurrentSpan();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {

    }
}
