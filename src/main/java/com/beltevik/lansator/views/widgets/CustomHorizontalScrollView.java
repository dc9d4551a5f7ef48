package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import app.ui.callbacks.ScrollSettleRunnable;

/**
 * Horizontal pager of two pages: once a scroll settles (ScrollSettleRunnable polls every
 * checkDelay ms) it snaps to the nearer end.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {
    public int checkDelay = 100;
    public Runnable scrollChecker = new ScrollSettleRunnable(this);
    /** scrollX at the last check. */
    public int lastScrollY;
    /** Distance left to scroll to the right end. */
    public int remainingScroll = -1;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only one settle check is queued at a time.
        removeCallbacks(scrollChecker);
        startScrollerTask();
        return super.onInterceptTouchEvent(ev);
    }

    public void startScrollerTask() {
        lastScrollY = getScrollX();
        postDelayed(scrollChecker, checkDelay);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View view = getChildAt(getChildCount() - 1);
        remainingScroll = view.getRight() - (getWidth() + getScrollX() + view.getLeft());
    }
}
