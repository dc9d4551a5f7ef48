/*
 * A list view whose measure pass replaces the height spec with an AT_MOST limit so large that it
 * never caps the content height.
 */
package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class OwnGalleriesListView extends AListView {
    public OwnGalleriesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OwnGalleriesListView(Context context) {
        super(context);
    }

    public OwnGalleriesListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let the list take as much height as its content needs.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The size is shifted right by two bits because a measure spec keeps its mode in its top
        // two bits, so a larger size would corrupt the mode.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
