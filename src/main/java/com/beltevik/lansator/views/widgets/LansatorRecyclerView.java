package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView optimized for our vertical use-case.
 * This RecyclerView should not be used for horizontal scrolling!!!
 */
public class LansatorRecyclerView extends RecyclerView {

  // Used to compute the horizontal, vertical distance traveled by the user.
  public float downX;
  public float downY;
  public boolean scrollIntercepted = false;

  // Represents the distance the user has to travel for the gesture to be considered a scroll
  public int touchSlop;

  public LansatorRecyclerView(Context context) {
    super(context);
    initTouchSlop(context);
  }

  public LansatorRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initTouchSlop(context);
  }

  public LansatorRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initTouchSlop(context);
  }

  /**
   * Once a drag is mostly horizontal and beyond the slop, it is left to the children until UP or
   * CANCEL. Everything else goes to RecyclerView.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // reset, so that instance could be reused
        scrollIntercepted = false;
        return false;
      // DOWN records the origin, then falls into the MOVE check with zero distance, so DOWN itself
      // always reaches super.
      case MotionEvent.ACTION_DOWN:
        scrollIntercepted = false;
        setOriginalMotionEvent(ev);
        // fall through
      case MotionEvent.ACTION_MOVE:
        // For the rest of a horizontal gesture, super is never consulted.
        if (scrollIntercepted) {
          return false;
        }

        int dy = verticalDistance(ev);
        int dx = horizontalDistance(ev);

        // With a slop of 16px, dx 20 and dy 10 counts as horizontal. A tie (dx == dy) stays with
        // vertical scrolling.
        if (dx > touchSlop && dx > dy) {
          scrollIntercepted = true;
          return false;
        }
        break;
    }
    return super.onInterceptTouchEvent(ev);
  }

  public void setOriginalMotionEvent(MotionEvent ev) {
    downX = ev.getX();
    downY = ev.getY();
  }

  public int verticalDistance(MotionEvent ev) {
    return (int) Math.abs(downY - ev.getY());
  }

  public int horizontalDistance(MotionEvent ev) {
    return (int) Math.abs(downX - ev.getX());
  }

  public final void initTouchSlop(Context context) {
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }
}
