package com.beltevik.lansator.views.widgets;

import android.content.Context;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * SwipeRefreshLayout that does not intercept horizontal swipes,
 * so they are passed to child views.
 */
public class VerticalSwipeToRefresh extends SwipeRefreshLayout {
  /**
   * minimum touch distance to detect a touch event
   */
  private int touchSlop;
  /**
   * X of the most recent ACTION_DOWN. Horizontal travel is measured from here.
   */
  private float startX;

  /**
   * Default constructor.
   *
   * @param context the Context for this View.
   * @param attrs   the AttributeSet with all attributes.
   */
  public VerticalSwipeToRefresh(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    // In edit mode touchSlop stays 0, but interception then goes straight to the superclass
    // anyway.
    if (!isInEditMode()) {
      touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }
  }

  /**
   * Processes touch interception.
   * Records the x position of the starting event and stops intercepting
   * once the x position has moved further than the touch slop.
   *
   * @param ev The motion event to be dispatched.
   * @return True to intercept the event, false otherwise.
   */
  @Override
  public boolean onInterceptTouchEvent(final MotionEvent ev) {
    if (isInEditMode()) {
      return super.onInterceptTouchEvent(ev);
    }
    // Uses getAction rather than getActionMasked, so pointer events carrying an index fall to the
    // default branch.
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        startX = MotionEvent.obtain(ev).getX();
        break;
      case MotionEvent.ACTION_MOVE:
        final float xDiff = Math.abs(ev.getX() - startX);
        // Once horizontal travel exceeds the slop, false is returned without calling super, so the
        // child keeps the gesture. Moves within the slop still reach the refresh logic.
        if (xDiff > touchSlop) {
          return false;
        }
        break;
      default:
        break;

    }
    return super.onInterceptTouchEvent(ev);
  }
}
