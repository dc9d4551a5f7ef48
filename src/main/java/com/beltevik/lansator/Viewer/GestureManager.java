package com.beltevik.lansator.Viewer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.View;
import android.view.View.OnTouchListener;

import com.beltevik.lansator.LansatorViewer.GestureState;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages the touch events on lansator viewer.
 *
 */
public class GestureManager implements Closeable{
    private static final String TAG = "GestureManager";
    private static final boolean VERBOSE = false;

    GestureListener currentListener;
    private View currentView = null;

    private OnTouchListener mOnListTouchListener = null;
    GestureDetector gestureDetector = null;
    GestureState gestureState = GestureState.INVALID;
    boolean consumeEvents = false;
    /**
     * Static, so every GestureManager shares one cached pool. Swipe callbacks therefore run off
     * the UI thread and can run at the same time.
     */
    static ExecutorService service = Executors
            .newCachedThreadPool(new GestureThreadFactory());

    private SimpleOnGestureListener simpleGestureListener = new GestureSimpleListener(this);

    /**
     * Constructor
     *
     * @param context
     * @param consumeEvents true to consume the touch events inside the view.
     */
    public GestureManager(Context context, boolean consumeEvents) {
        gestureDetector = new GestureDetector(context, simpleGestureListener);
        this.consumeEvents = consumeEvents;
    }

    /**
     * consumeEvents stays false, so touches inside the view are passed on to other handlers.
     */
    public GestureManager(Context context) {
        gestureDetector = new GestureDetector(context, simpleGestureListener);
    }

    /**
     * stops the manager.
     */
    @Override
    public void close() throws IOException {
        stop();
    }

    /**
     * refresh the touch manager with the new view
     *
     * @param v view with touch inputs
     * @param listener to get the gesture events
     */
    public void rebind(View v, GestureListener listener) {
        // Stop first, so the previous view loses this touch listener before the new view is bound.
        stop();
        start(v, listener);
    }

    /**
     * start the touch manager
     *
     * @param v view with touch inputs
     * @param listener to get the gesture events
     */
    public void start(View v, GestureListener listener) {
        currentView = v;
        currentListener = listener;
        mOnListTouchListener = new GestureTouchListener(this);
        v.setOnTouchListener(mOnListTouchListener);

    }

    /**
     * stops the manager.
     */
    public void stop() {
        // Only the view's listener and the callback target are cleared. Swipes already submitted
        // still run, and SwipeRunnable skips them once currentListener is null.
        if (currentView != null)
            currentView.setOnTouchListener(null);
        currentView = null;
        currentListener = null;
    }

}
