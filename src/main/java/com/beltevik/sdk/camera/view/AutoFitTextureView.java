package com.beltevik.sdk.camera.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.annotation.Keep;

/**
 * TextureView with the same cover-and-center measuring as the surface variant. The ratio is 9:16
 * in portrait and 16:9 otherwise.
 */
@Keep
public class AutoFitTextureView extends TextureView {

    public int mRatioWidth = 0;
    public int mRatioHeight = 0;
    public int marginTop = 0;
    public int marginStart = 0;

    public boolean sizeChanged = false;
    public int previousWidth = 0;
    public int previousHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setAspectRatio(9, 16);
        } else {
            setAspectRatio(16, 9);
        }
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    private void setAspectRatio(int width, int height) {
        // A zero value is allowed and disables ratio measuring, so super.onMeasure is used.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    /**
     * Returns the positive size of the left overflow, since marginStart holds zero or a negative
     * offset.
     */
    public int getMarginStart() {
        return Math.abs(marginStart);
    }

    public int getMarginTop() {
        return Math.abs(marginTop);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Fit the height first and switch to fitting the width when the offered width is
            // larger. For 16:9 with 1920x1000 offered, 1777 is too narrow, so the result is
            // 1920x1080.
            int newWidth = height * mRatioWidth / mRatioHeight;
            int newHeight = height;
            if (width >= newWidth) {
                newWidth = width;
                newHeight = mRatioHeight * width / mRatioWidth;
            }

            if (sizeChanged) {
                // Skip when the size is unchanged or only differs by the margins already applied
                if ((previousWidth != width || previousHeight != height)
                        && (previousWidth + marginStart * -2 != width || previousHeight + marginTop * -2 != height)) {
                    // Shift the oversized view so that it stays centered
                    if (newWidth != width) {
                        marginStart = -(newWidth - width) / 2;
                        setX(marginStart);
                    } else if (0 != marginStart) {
                        marginStart = 0;
                        setX(0);
                    }
                    if (newHeight != height) {
                        // Half the vertical overflow, negated. In the example above,
                        // -(1080-1000)/2 gives -40.
                        marginTop = -(newHeight - height) / 2;
                        setY(marginTop);
                    } else if (0 != marginTop) {
                        marginTop = 0;
                        setY(0);
                    }
                    previousWidth = width;
                    previousHeight = height;

                    sizeChanged = false;
                }
            }
            setMeasuredDimension(newWidth, newHeight);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Set before super so the offsets are recalculated once on the next measure pass.
        sizeChanged = true;
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
