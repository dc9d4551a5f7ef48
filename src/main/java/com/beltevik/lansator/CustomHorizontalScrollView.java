/*
 * Horizontal scroller that ignores horizontal finger drags: it hands its superclass touch events
 * with every X coordinate zeroed, forwards some touches to a touch listener on the CameraActivity
 * it was inflated in, and snaps to one end of its child once motion stops. The field diff, the
 * room left to scroll right, is recomputed on each dispatched touch and scroll change and read by
 * the touch filters and the snap task. Each intercepted event re-arms the snap task, which polls
 * the offset every newCheck milliseconds.
 */
package com.beltevik.lansator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.beltevik.lansator.Camera.CameraActivity;

public class CustomHorizontalScrollView extends HorizontalScrollView {
    /**
     * Static, so every instance shares it; set only by the two-argument layout-inflation
     * constructor and cleared in onDetachedFromWindow.
     */
    private static CameraActivity cameraActivity;

    private int newCheck = 100;
    private Runnable scrollerTask;
    private int initialPosition;
    /**
     * Pixels the child can still scroll to the right; -1 until first computed.
     */
    private int diff = -1;
    private boolean disableScrolling = true;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            cameraActivity = (CameraActivity) context;
        }
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDisableScrolling(boolean disableScrolling) {
        this.disableScrolling = disableScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Also forwards when exactly one view width remains to the right and the touch is more
        // than 100 px left of it, e.g. width 1080 gives x < 980.
        if (disableScrolling || (diff == super.getWidth() && ev.getX() < diff - 100)) {
            cameraActivity.mTouchListener.onTouch(this, ev);
        }

        // With X fixed at 0 the superclass sees no horizontal motion, so a drag never scrolls the
        // view. The copy comes from the event pool and is recycled after use.
        MotionEvent newEvent = stripXAxis(ev);
        boolean handled = super.onTouchEvent(newEvent);
        newEvent.recycle();
        return handled;
    }

    /**
     * @param orig >MotionEvent
     * @return >MotionEvent with 0 in the X-axis.
     * Strips source motionEvent of X-axis (sets it to 0).
     */
    private MotionEvent stripXAxis(MotionEvent orig) {
        int pointerCount = orig.getPointerCount();
        PointerCoords[] pointerCoords = new PointerCoords[pointerCount];
        PointerProperties[] pointerProperties = new PointerProperties[pointerCount];

        for (int i = 0; i < pointerCount; i++) {
            PointerCoords coords = new PointerCoords();
            PointerProperties properties = new PointerProperties();

            orig.getPointerCoords(i, coords);
            orig.getPointerProperties(i, properties);
            coords.setAxisValue(MotionEvent.AXIS_X, 0);

            pointerCoords[i] = coords;
            pointerProperties[i] = properties;
        }

        MotionEvent event =
                MotionEvent.obtain(orig.getDownTime(), orig.getEventTime(), orig.getAction(),
                        orig.getPointerCount(), pointerProperties, pointerCoords,
                        orig.getMetaState(), orig.getButtonState(), orig.getXPrecision(),
                        orig.getYPrecision(), orig.getDeviceId(), orig.getEdgeFlags(),
                        orig.getSource(), orig.getFlags());
        return event;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getChildAt(getChildCount() - 1);
        // Example: a child spanning 0..2000 with width 1000 gives diff 1000 at scrollX 0 and diff
        // 0 at scrollX 1000.
        diff = view.getRight() - (getWidth() + getScrollX() + view.getLeft());
        // When diff equals the width, only touches within 150 px of the right edge and in the
        // middle third of the height get through; height 900 allows y from 300 to 600.
        if (diff == super.getWidth() && (ev.getX() < super.getWidth() - 150
                || ev.getY() > super.getHeight() / 3 * 2 || ev.getY() < super.getHeight() / 3)) {
            return false;
        }
        if (disableScrolling)
            return false;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        removeCallbacks(scrollerTask);
        startScrollerTask();
        return super.onInterceptTouchEvent(ev);
    }

    public void startScrollerTask() {
        this.initialPosition = getScrollX();
        if (scrollerTask == null)
            initStopCheckTask();
        postDelayed(scrollerTask, newCheck);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropped only if it is this view's activity and that activity is going away.
        if (cameraActivity == getContext()
                && (cameraActivity.isFinishing() || cameraActivity.isChangingConfigurations())) {
            cameraActivity = null;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View view = getChildAt(getChildCount() - 1);
        diff = view.getRight() - (getWidth() + getScrollX() + view.getLeft());
    }

    private void initStopCheckTask() {
        scrollerTask = new Runnable() {
            public void run() {

                int newPosition = getScrollX();
                if (initialPosition - newPosition == 0) {// has stopped
                    setSmoothScrollingEnabled(true);
                    // Snaps to the nearer end when the child starts at 0: with width 1000 and a
                    // child 2000 wide, scrollX 300 gives diff 700 and goes to 0, while scrollX 600
                    // gives diff 400 and goes to 1000.
                    if (diff > newPosition) {
                        smoothScrollTo(0, 0);
                    } else {
                        View view = getChildAt(getChildCount() - 1);
                        smoothScrollTo(view.getRight() - getWidth(), 0);
                    }
                } else {
                    // Still moving, so the task records the offset and checks again after
                    // newCheck.
                    initialPosition = getScrollX();
                    postDelayed(scrollerTask, newCheck);
                }
            }
        };
    }
}
