/*
 * An ImageView that, when detached from the window, sets the cancelled flag on its display state,
 * if one exists, before the usual detach handling runs.
 */
package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import unnamed.FullScreenResponseObserver;
import unnamed.ImageDisplayState;
import unnamed.ItemKey;

public class FullScreenImageView extends ImageView {
    private ImageDisplayState displayState;

    public FullScreenImageView(Context context) {
        this(context, null);
    }

    public FullScreenImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FullScreenImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setItem(ItemKey itemKey) {
    }

    public void setFullScreenResponseObserver(FullScreenResponseObserver observer) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flag is set before super's detach, so anything that checks it sees the cancellation
        // by the time the view is detached.
        if (displayState != null) {
            displayState.cancelled = true;
        }
        super.onDetachedFromWindow();
    }

}
