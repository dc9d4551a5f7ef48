/*
 * An image view that lets the normal measure pass run, then replaces the result with a square
 * whose side is the measured width. The height spec therefore only affects the first pass.
 */
package com.beltevik.lansator.views.widgets;

import android.content.Context;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView that always keeps its dimensions in 1:1.
 * I.e. width = height
 */
public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();

        // For example, a measured size of 200×120 becomes 200×200, even if the height spec allowed
        // less.
        setMeasuredDimension(width, width);
    }

}
