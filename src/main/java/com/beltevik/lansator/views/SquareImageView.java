/*
 * An image view that keeps itself square by copying its measured width into its height, so only
 * the width spec decides its size.
 */
package com.beltevik.lansator.views;

import android.content.Context;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The super call must run first so this reads this pass's width, e.g. 240 px gives 240 by
        // 240.
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
