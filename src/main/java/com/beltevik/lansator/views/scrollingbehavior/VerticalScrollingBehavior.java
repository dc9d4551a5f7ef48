/*
 * Base CoordinatorLayout behaviour that turns nested vertical scroll events into a direction and
 * running total for subclasses. Only the vertical axis is accepted. Unconsumed post-scroll
 * distances feed onScrolled, pre-scroll distances feed onNestedVerticalPreScroll, and fling
 * velocity feeds onNestedDirectionFling. Two independent counter pairs are kept, one for
 * post-scroll and one for pre-scroll, and a fling overwrites the pre-scroll direction.
 */
package com.beltevik.lansator.views.scrollingbehavior;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class VerticalScrollingBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /**
     * Sum of unconsumed dy since the last reversal.
     */
    public int totalDy = 0;
    /**
     * Sum of pre-scroll dy since the last reversal.
     */
    public int totalNestedDy = 0;
    // 1 while scrolling down, -1 while scrolling up
    public int scrollDirection = 0;
    /**
     * Stays 0 until the first pre-scroll reversal or fling.
     */
    public int nestedScrollDirection = 0;

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, V child) {
        // The counters are not part of the saved state.
        return View.BaseSavedState.EMPTY_STATE;
    }

    public VerticalScrollingBehavior() {
        super();
    }

    public VerticalScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout coordinatorLayout, V child, WindowInsetsCompat insets) {
        super.onApplyWindowInsets(coordinatorLayout, child, insets);
        // Hands back the insets as received, consuming none.
        return insets;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int type) {
        super.onStopNestedScroll(coordinatorLayout, child, target, type);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target,
                  int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);

        // Resets only on a reversal, when the incoming sign opposes the running total. Example:
        // totalDy -30 and dyUnconsumed 10 give direction 1 and total 10. From totalDy 0, a dy of
        // 10 matches neither branch, so the direction keeps its old value.
        if (dyUnconsumed > 0 && totalDy < 0) {
            totalDy = 0;
            scrollDirection = 1;
        } else if (dyUnconsumed < 0 && totalDy > 0) {
            totalDy = 0;
            scrollDirection = -1;
        }
        totalDy += dyUnconsumed;
        // Passes dyConsumed, while the running total is built from dyUnconsumed.
        onScrolled(coordinatorLayout, child, scrollDirection, dyConsumed, totalDy);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild,
                     View target, int nestedScrollAxes, int type) {
        // Any gesture that includes the vertical axis is accepted, even if it is also horizontal.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child,
                  View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);

        // Same reversal rule as onNestedScroll, applied to the separate pre-scroll counters.
        if (dy > 0 && totalNestedDy < 0) {
            totalNestedDy = 0;
            nestedScrollDirection = 1;
        } else if (dy < 0 && totalNestedDy > 0) {
            totalNestedDy = 0;
            nestedScrollDirection = -1;
        }
        totalNestedDy += dy;
        onNestedVerticalPreScroll(coordinatorLayout, child, target, dx, dy, consumed, nestedScrollDirection);
    }

    public abstract void onNestedVerticalPreScroll(CoordinatorLayout coordinatorLayout, V child,
                                                   View target, int dx, int dy, int[] consumed, int scrollDirection);

    @Override
    public void onNestedScrollAccepted(CoordinatorLayout coordinatorLayout, V child,
                  View directTargetChild, View target, int axes, int type) {
        super.onNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child,
                     View target, float velocityX, float velocityY) {
        // Returning false leaves the fling to go on to onNestedFling.
        return false;
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, V child,
                     View target, float velocityX, float velocityY, boolean consumed) {
        // A velocity of exactly 0 counts as -1.
        nestedScrollDirection = velocityY > 0 ? 1 : -1;
        return onNestedDirectionFling(coordinatorLayout, child, target, velocityX, velocityY, nestedScrollDirection);
    }

    public abstract boolean onNestedDirectionFling(CoordinatorLayout coordinatorLayout, V child,
                                                   View target, float velocityX, float velocityY, int scrollDirection);

    public abstract void onScrolled(CoordinatorLayout coordinatorLayout, V child,
                                    int scrollDirection, int dy, int totalDy);
}
