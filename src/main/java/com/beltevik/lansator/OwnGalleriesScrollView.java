package com.beltevik.lansator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.beltevik.lansator.helpers.UIHelper;

public class OwnGalleriesScrollView extends ScrollView {

    public static final int maxHeight = 350;

    private boolean scrolledToTop;

    public OwnGalleriesScrollView(Context context) {
        super(context);
    }

    public OwnGalleriesScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OwnGalleriesScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Scrolls to the top on the first measure pass only, so a relayout keeps the scroll position.
     * The AT_MOST spec replaces the parent's height spec, even an exact one.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Scroll to the top on the first measure only.
        if (!scrolledToTop) {
            scrolledToTop = true;
            fullScroll(View.FOCUS_UP);
        }

        // Outside the layout editor, cap the height at maxHeight dp.
        int heightZ = (!isInEditMode() ?
                MeasureSpec.makeMeasureSpec(UIHelper.convertDpToPixel(maxHeight), MeasureSpec.AT_MOST)
                : heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightZ);
    }
}
