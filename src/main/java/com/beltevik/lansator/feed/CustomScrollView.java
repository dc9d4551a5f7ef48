/*
 * A ScrollView holding the feed above an inner list or grid, which AppController exposes as the
 * active list view, and sharing touch and fling gestures with it. onScrollChanged and
 * onOverScrolled keep reachedTop and reachedBottom current. onInterceptTouchEvent reads these
 * flags to leave edge gestures to the inner list, and fling forwards downward flings to it.
 * Registered ParallaxedViews are offset and faded on each scroll, and startScrollerTask polls
 * until scrolling settles, possibly snapping back to the top.
 */
package com.beltevik.lansator.feed;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.CountlyEvents;
import com.beltevik.lansator.R;
import com.nirhart.parallaxscroll.views.ParallaxedView;

import java.util.ArrayList;

public class CustomScrollView extends ScrollView {
    private static final int DEFAULT_PARALLAX_VIEWS = 1;
    private static final float DEFAULT_PARALLAX_FACTOR = 2f;
    private static final float DEFAULT_INNER_PARALLAX_FACTOR = 2f;
    private static final float DEFAULT_ALPHA_FACTOR = -1f;
    private static final float alphaFactor = 1f;
    private final int threshold = 0;
    private int numOfParallaxViews = DEFAULT_PARALLAX_VIEWS;
    private float innerParallaxFactor = DEFAULT_INNER_PARALLAX_FACTOR;
    private float parallaxFactor = DEFAULT_PARALLAX_FACTOR;
    private ArrayList<ParallaxedView> parallaxedViews = new ArrayList<ParallaxedView>();
    private ArrayList<ParallaxedView> parallaxedViewsTop = new ArrayList<ParallaxedView>();
    private OnScrollViewListener mListener;
    /**
     * Edge flags written by onScrollChanged and onOverScrolled and read by onInterceptTouchEvent.
     */
    private Boolean reachedTop = true;
    private Boolean reachedBottom = false;
    private float oldY = 0;
    int newCheck = 100;
    /**
     * Content distance left below the viewport, saved by onScrollChanged for the stop-check task.
     */
    int diff = 0;
    int initialPosition;
    Runnable scrollerTask;
    private int deltaY = 0;
    private int velocityY = 0;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Skips init, so the default parallax factors and view count stay in force.
     */
    public CustomScrollView(Context context) {
        super(context);

    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void initStopCheckTask() {
        scrollerTask = new Runnable() {
            public void run() {
                int newPosition = CustomScrollView.this.getScrollY();

                // Two samples newCheck (100) ms apart at the same position mean scrolling has
                // stopped. The view then snaps to the top if the remaining distance diff exceeds
                // the position; otherwise the task records the new position and polls again.
                if (initialPosition - newPosition == 0) {// has stopped
                    setSmoothScrollingEnabled(true);
                    if (diff > newPosition) {
                        smoothScrollTo(0, 0);
                    }
                } else {
                    initialPosition = CustomScrollView.this.getScrollY();
                    CustomScrollView.this.postDelayed(scrollerTask, newCheck);
                }
            }
        };
    }

    private void makeViewsParallax() {
        // Wraps the first numOfParallaxViews children of the content ViewGroup; called from
        // onFinishInflate, once those children exist.
        if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) getChildAt(0);
            for (int i = 0; i < numOfParallaxViews; i++) {
                ScrollViewParallaxedItem parallaxedView = new ScrollViewParallaxedItem((container).getChildAt(i));
                parallaxedViews.add(parallaxedView);
            }
        }
    }

    public void addParallaxView(View view) {
        ScrollViewParallaxedItem parallaxedView = new ScrollViewParallaxedItem(view);
        parallaxedViews.add(parallaxedView);
    }

    public void addParallaxViewTop(View view) {
        ScrollViewParallaxedItem parallaxedView = new ScrollViewParallaxedItem(view);
        parallaxedViewsTop.add(parallaxedView);
    }

    //Code to handle LansatorView touch events outside the LansatorView
    @Override
    public boolean dispatchTouchEvent (MotionEvent ev) {
        boolean superResult;

        try {
            // The active image view sees every event first. Its result is discarded, and a
            // NullPointerException there is ignored so the scroll view still gets the event.
            if (AppController.getActiveImageView() != null) {
                superResult = AppController.getActiveImageView().dispatchTouchEvent(ev);
            }
        } catch (NullPointerException e) {

        }

        try {
            // An IllegalStateException from ScrollView's own handling is swallowed and the event
            // is reported as unhandled.
            superResult = super.dispatchTouchEvent(ev);
            return superResult;
        } catch (IllegalStateException e) {
            //TODO understand why there is an illegal state exception and remove this try/catch process
        }

        superResult = false;

        return superResult;
    }

    @Override
    public void fling (int velocityY) {
        // Only positive velocities, which scroll toward the bottom, are shared with the inner
        // list; others go straight to ScrollView.
        if (velocityY > 0) {
            int scrollUnits = 200;
            int milliSeconds = 800;
            ViewConfiguration vc = ViewConfiguration.get(getContext());
            int maxVelocity = vc.getScaledMaximumFlingVelocity();
            this.velocityY = velocityY;
            // Example: max fling velocity 8000 and velocity 4000 give ratio 0.5. Before API 21 the
            // inner list scrolls 200 * 10 * 0.5 = 1000 px over 800 ms; API 21 and later call
            // AbsListView.fling directly.
            float velocityRatio = ((float) velocityY) / ((float) maxVelocity);
            if (AppController.getActiveListView() instanceof ListView) {
                if (Build.VERSION.SDK_INT >= 21) {
                    ((ListView) AppController.getActiveListView()).fling(velocityY);
                } else {
                    ((ListView) AppController.getActiveListView()).smoothScrollBy(
                            (int) (scrollUnits * 10 * velocityRatio), milliSeconds);
                }
            } else if (AppController.getActiveListView() instanceof CustomGridView) {
                if (Build.VERSION.SDK_INT >= 21) {
                    ((CustomGridView) AppController.getActiveListView()).fling(velocityY);
                } else {
                    ((CustomGridView) AppController.getActiveListView()).smoothScrollBy(
                            (int) (scrollUnits * 10 * velocityRatio), milliSeconds);
                }
            } else if (AppController.getActiveListView() instanceof ViewPager) {
                //put a snap
            }
            // Slower flings are amplified: at ratio 0.5 the outer view flings at 12000 instead of
            // 4000.
            if (velocityRatio < 0.7) {
                super.fling(velocityY * 3);
            } else if (velocityRatio < 0.14) {
                super.fling(velocityY * 2);
            } else {
                super.fling(velocityY);
            }
        } else {
            super.fling(velocityY);
        }
    }

    protected void init(Context context, AttributeSet attrs) {
        // Reads indexes 0, 2 and 3 of the ParallaxScroll styleable; missing attributes fall back
        // to the defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ParallaxScroll);
        this.parallaxFactor = a.getFloat(0, DEFAULT_PARALLAX_FACTOR);
        this.innerParallaxFactor = a.getFloat(2, DEFAULT_INNER_PARALLAX_FACTOR);
        this.numOfParallaxViews = a.getInt(3,
                DEFAULT_PARALLAX_VIEWS);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        makeViewsParallax();
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A finger lift is never intercepted, so the child handling the gesture sees it end.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            return false;
        }
        if (!AppController.isActiveFeedProfile()) return false;
        // While the inner list or grid is scrolled below its own top, the outer view never
        // intercepts and the gesture stays with the inner list.
        if (AppController.getActiveListView() instanceof ListView) {
            if (((ListView) AppController.getActiveListView()).computeVerticalScrollOffset() > 0) {
                return false;
            }
        } else if (AppController.getActiveListView() instanceof CustomGridView) {
            if (((CustomGridView) AppController.getActiveListView()).computeVerticalScrollOffset() > 0) {
                return false;
            }
        } else if (AppController.getActiveListView() instanceof ViewPager) {
            //TODO make this work for a ViewPager as well
            return false;
        }

        float currentY = ev.getY();
        // A positive yDiff means the finger moved up since the previous event; for example, oldY
        // 500 and currentY 480 give 20. oldY is updated for every event that gets this far,
        // ACTION_DOWN included, which sets the baseline.
        float yDiff = oldY - currentY;
        oldY = currentY;

        if (yDiff == 0 && ev.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        // At the top, a downward drag stays with the child, as does an upward drag at the bottom,
        // since the outer view cannot move further that way.
        if (reachedTop && yDiff < 0 && ev.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        if (reachedBottom && ev.getAction() == MotionEvent.ACTION_MOVE && yDiff > 0) {
            return false;
        }
        // A gesture the outer view may take cancels any pending stop-check poll.
        removeCallbacks(scrollerTask);
        return super.onInterceptTouchEvent(ev);

    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Being clamped at a positive scroll position means the bottom limit was hit.
        if (clampedY && scrollY > 0) {
            reachedBottom = true;
            reachedTop = false;
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        this.deltaY = deltaY;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        //detect a jump to the top of the page
        if (oldY == 0 && y > 300) {
            // A jump from 0 to beyond 300 px in one step is undone, and the rest of the update,
            // including edge flags and parallax, is skipped.
            scrollTo(0, 0);
        } else {
            View mView = (View) getChildAt(getChildCount() - 1);
            // Pixels of content still below the viewport, less the child's top. With child top 0,
            // bottom 2000, height 800 and scrollY 1200 the result is 0, so the bottom counts as
            // reached.
            int diff = (mView.getBottom() - (getHeight() + getScrollY()));
            diff = diff - mView.getTop();
            this.diff = diff;
            if (y <= 0) reachedTop = true;
            else reachedTop = false;

            if (diff <= 0) {
                reachedBottom = true;
                // Sent on every scroll change while at the bottom, not only on first arrival.
                CountlyEvents.registerFeedReachedEndOfFeed();
            }
            else {
                reachedBottom = false;
            }
            if (mListener != null) {
                mListener.onScrollChanged(mListener);
            }

            float nextOffsetFactor = parallaxFactor;
            float alpha = 1f;
            // Alpha falls as the scroll grows: y 200 gives 0.5, while y below 100 gives values
            // above 1, such as 2 at y 50.
            if (y <= 0) alpha = 1f;
            else alpha = 100f / (y * 1f);

            float alphaFactor = 1f / 1f;
            // Each further view moves more slowly: with both factors at 2 and y 400, the offsets
            // are 200, then 100.
            for (ParallaxedView view : parallaxedViews) {
                view.setOffset((float) y / (float) nextOffsetFactor);
                nextOffsetFactor *= innerParallaxFactor;
                // Set alpha value
                view.setAlpha(alpha);
                // notify the view it's offset has been changed.
                view.animateNow();
            }

            for (ParallaxedView view : parallaxedViewsTop) {
                // The factor chain continues from the lower views, and these move the opposite
                // way: after one lower view the factor is 4, so y 400 gives -150.
                view.setOffset(-(float) y * 1.5f / (float) nextOffsetFactor);
                nextOffsetFactor *= innerParallaxFactor;
                view.animateNow();
            }
        }
    }

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        mListener = listener;
    }

    /**
     * Must be called to start polling. The baseline position is taken now, and the task is created
     * once, on first use, and then reused.
     */
    public void startScrollerTask() {

        initialPosition = getScrollY();
        if (scrollerTask == null) {
            initStopCheckTask();
        }
        postDelayed(scrollerTask, newCheck);
    }

    public interface OnScrollViewListener {
        void onScrollChanged(OnScrollViewListener scrollView);
    }

    public class ScrollViewParallaxedItem extends ParallaxedView {

        public ScrollViewParallaxedItem(View view) {
            super(view);
        }

        @Override
        protected void translatePreICS(View view, float offset) {
            // Moves the view only by the change since the last call, truncating both to whole
            // pixels: going from 10 to 25.7 shifts it by 15 and stores 25.
            view.offsetTopAndBottom((int) offset - (int) lastOffset);
            lastOffset = (int) offset;
        }

    }
}
