/*
 * AppBarLayout behaviour whose nested-fling hook never consumes a fling and never reaches the
 * inherited fling handling. For a ScrollingView target whose vertical velocity is not positive, it
 * computes the scroll offset but discards the value.
 */
package com.beltevik.lansator.views.scrollingbehavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import androidx.core.view.ScrollingView;

public final class FlingBehavior extends AppBarLayout.Behavior {

    public FlingBehavior() {
        super();
    }

    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child,
                     View target, float velocityX, float velocityY, boolean consumed) {
        if (target instanceof ScrollingView) {
            ScrollingView nestedScrollView = (ScrollingView) target;
            if (!(velocityY > 0)) {
                nestedScrollView.computeVerticalScrollOffset();
            }
        }
        return false;
    }
}
