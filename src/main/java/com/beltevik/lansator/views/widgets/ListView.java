/*
 * A list view that installs its own FlingScrollListener, halves the scroll friction and lowers the
 * fling velocity scale at construction, and hands every touch to the current activity before
 * handling it itself. Listeners passed to setOnScrollListener and setOnDetectScrollListener are
 * only stored. Static getters and setters expose them, along with the scrolling and fling fields,
 * to other classes, such as the listener that receives this view.
 */
package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.beltevik.lansator.AppController;

import unnamed.FlingScrollListener;
import unnamed.ScrollDetectListener;

public class ListView extends AListView {
    // scroll indicator logic and callback
    private boolean scrolling = false;
    /**
     * Last first-visible position, total item count and scroll Y; this class only stores them, and
     * outside code reads and writes them through the static accessors.
     */
    private int lastFirstVisible = 0;
    private int lastTotalItems = 0;
    private int lastScrollY = 0;

    /**
     * Stored here instead of being passed to the superclass, because setOnScrollListener is
     * overridden to keep the fling listener installed.
     */
    private AbsListView.OnScrollListener externalScrollListener;

    // Used for scroll detection.-
    private ScrollDetectListener detectScrollListener;

    // fling logic
    private int flingOffset = 0;
    /**
     * Like the fields above, these are only read and written through the static accessors.
     */
    private int flingTarget = 0;

    // true while a touch is being handed to the current activity
    private boolean forwardingTouch = false;


    public ListView(Context context) {
        super(context);
        initScrollListener(context, null, null);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollListener(context, attrs, null);
    }

    public ListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScrollListener(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch is first handed to the current activity's dispatchTouchEvent (unless it
        // arrives from that hand-off) and then handled by the list itself. A NullPointerException
        // from that hand-off is ignored.
        try {
            if (!forwardingTouch && AppController.getCurrentActivity() != null) {
                forwardingTouch = true;
                try {
                    AppController.getCurrentActivity().dispatchTouchEvent(event);
                } finally {
                    forwardingTouch = false;
                }
            }
        }catch(NullPointerException e){
        }

        try{
            // An IllegalStateException from the list's own handling makes the touch report false,
            // as if it were not handled.
            return super.dispatchTouchEvent(event);
        }catch(IllegalStateException e){
        }
        return false;
    }

    private void initScrollListener(Context context, AttributeSet attrs, Integer defStyle) {
        // In the layout editor no listener is installed, and friction and velocity scale keep
        // their defaults.
        if (!isInEditMode()) {
            // super is needed because this class's setOnScrollListener only stores its argument
            // and would not install the fling listener.
            super.setOnScrollListener(new FlingScrollListener(this));
            // Half the system friction lets flings travel farther, and a velocity scale of 0.4
            // starts them at 40 percent of the measured speed.
            setFriction(ViewConfiguration.getScrollFriction() / 2.0f);
            setVelocityScale(0.4f);
        }

    }

    public static ScrollDetectListener getDetectScrollListener(ListView view) {
        return view.detectScrollListener;
    }
    public static AbsListView.OnScrollListener getExternalScrollListener(ListView view) {
        return view.externalScrollListener;
    }
    public static boolean isScrolling(ListView view) {
        return view.scrolling;
    }
    public static int getLastFirstVisible(ListView view) {
        return view.lastFirstVisible;
    }
    public static int getLastTotalItems(ListView view) {
        return view.lastTotalItems;
    }
    public static int getLastScrollY(ListView view) {
        return view.lastScrollY;
    }
    public static int getFlingOffset(ListView view) {
        return view.flingOffset;
    }
    public static int getFlingTarget(ListView view) {
        return view.flingTarget;
    }
    /**
     * Each setter returns the value it stored, so a caller can assign and use it in one
     * expression.
     */
    public static int setLastFirstVisible(ListView view, int value) {
        view.lastFirstVisible = value;
        return value;
    }
    public static int setLastTotalItems(ListView view, int value) {
        view.lastTotalItems = value;
        return value;
    }
    public static int setLastScrollY(ListView view, int value) {
        view.lastScrollY = value;
        return value;
    }
    public static boolean setScrolling(ListView view, boolean value) {
        view.scrolling = value;
        return value;
    }
    public static int setFlingOffset(ListView view, int value) {
        view.flingOffset = value;
        return value;
    }
    public static int setFlingTarget(ListView view, int value) {
        view.flingTarget = value;
        return value;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener scrollListener){
        // Callers' listeners never replace the fling listener; they are only kept for
        // getExternalScrollListener.
        this.externalScrollListener = scrollListener;
    }

    public void setOnDetectScrollListener(ScrollDetectListener detectScrollListener){
        this.detectScrollListener = detectScrollListener;
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }
}
