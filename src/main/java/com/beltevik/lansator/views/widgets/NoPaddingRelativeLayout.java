/*
 * A RelativeLayout that changes one behavior: when system window insets are applied, it zeroes the
 * top inset before passing them to the default handling, so the layout gets no top padding from
 * that inset. Every other override here calls the RelativeLayout implementation with the same
 * arguments and adds nothing.
 */
package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class NoPaddingRelativeLayout extends RelativeLayout {

  public NoPaddingRelativeLayout(Context context) {
    super(context);
  }

  public NoPaddingRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
  }

  // Ignore the top inset so no padding is added for the status bar.
  @Override protected boolean fitSystemWindows(Rect insets) {
    // The Rect is changed in place before super sees it.
    insets.top = 0;
    // The left, right and bottom insets still reach the default handling unchanged, so a bottom
    // inset still pads the layout.
    return super.fitSystemWindows(insets);
  }

  @Override public void addView(View child, int index, ViewGroup.LayoutParams params) {
    super.addView(child, index, params);
  }

  @Override public boolean requestRectangleOnScreen(Rect rectangle) {
    return super.requestRectangleOnScreen(rectangle);
  }

  @Override public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
    return super.requestRectangleOnScreen(rectangle, immediate);
  }

  @Override protected boolean isPaddingOffsetRequired() {
    return super.isPaddingOffsetRequired();
  }

  @Override public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
    return super.requestChildRectangleOnScreen(child, rectangle, immediate);
  }
}
