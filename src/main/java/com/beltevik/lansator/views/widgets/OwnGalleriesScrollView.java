/*
 * A ScrollView capped at 350 dp tall. It uses an AT_MOST spec, so shorter content keeps its own
 * height and taller content scrolls inside the cap. The first measure pass also scrolls it to the
 * top. In the layout editor it measures with the parent's spec instead.
 */
package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import unnamed.ViewUtils;

public class OwnGalleriesScrollView extends ScrollView {

    private boolean scrolledToTop;

    public OwnGalleriesScrollView(Context context) {
        super(context);
    }

    public OwnGalleriesScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OwnGalleriesScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Scrolls to the top on the first measure pass only, so later remeasures keep the scroll position.
        if (!scrolledToTop) {
            scrolledToTop = true;
            this.fullScroll(ScrollView.FOCUS_UP);
        }
        if(isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // The parent's height spec is dropped here, so any limit it carried is not combined
            // with the 350 dp cap.
            int heightPx = ViewUtils.dpToPx(350f);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightPx, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
