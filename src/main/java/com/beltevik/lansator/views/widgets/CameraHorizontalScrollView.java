/*
 * Logs every horizontal scroll change and keeps one pending target X, set through setTargetL,
 * which is cleared back to -1 once a scroll change lands exactly on it.
 */
package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.HorizontalScrollView;

import unnamed.ScrollCallback;

public class CameraHorizontalScrollView extends HorizontalScrollView {


    /**
     * -1 means no target is pending; a value set through setTargetL stays until onScrollChanged
     * reports that exact X.
     */
    private int targetScrollX = -1;

    public void setCallback(ScrollCallback callback) {
    }

    public void setTargetL(int diff) {
        targetScrollX = diff;
    }



    public CameraHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CameraHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraHorizontalScrollView(Context context) {
        super(context);
    }



    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        Log.i("Scrolling", "X from ["+oldl+"] to ["+l+"]");
        super.onScrollChanged(l, t, oldl, oldt);
        // Only an exact match clears the target, so a scroll that jumps over it, e.g. from 90 to
        // 110 with a target of 100, leaves it set.
        if (l == targetScrollX) {
            targetScrollX = -1;
        }
    }
}
