/*
 * Lets the pull-to-refresh gesture start only when the first child's vertical scroll offset is
 * zero or less.
 */
package com.beltevik.lansator;

import android.content.Context;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class WebSwipeRefreshLayout extends SwipeRefreshLayout {

    public WebSwipeRefreshLayout(Context context) { super(context); }

    public WebSwipeRefreshLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public boolean canChildScrollUp() {return getChildAt(0).getScrollY() > 0;}
}
