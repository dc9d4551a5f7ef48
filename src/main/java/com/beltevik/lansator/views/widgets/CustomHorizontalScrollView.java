package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import app.ui.callbacks.ScrollSettleRunnable;

/**
 * The camera overlay's two-page scroller (controls / settings). While scrolling is disabled it
 * lets every touch pass to the views below; once a scroll settles, ScrollSettleRunnable snaps it
 * to the nearer page.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    public int checkDelay = 100;
    public Runnable scrollChecker;
    public int lastScrollX;
    /** Distance left to scroll to the right end. */
    public int remainingScroll = -1;
    private boolean disableScrolling = true;

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean getDisableScrolling() {
        return disableScrolling;
    }

    public void setDisableScrolling(boolean disableScrolling) {
        this.disableScrolling = disableScrolling;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (disableScrolling)
            return false;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Cancel any pending check first so that only one stop check is queued.
        removeCallbacks(scrollChecker);
        startScrollCheck();
        return super.onInterceptTouchEvent(ev);
    }

    public void startScrollCheck() {
        lastScrollX = getScrollX();
        if (scrollChecker == null)
            scrollChecker = new ScrollSettleRunnable(this);
        postDelayed(scrollChecker, checkDelay);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View view = getChildAt(getChildCount() - 1);
        remainingScroll = view.getRight() - (getWidth() + getScrollX() + view.getLeft());
    }
}
