package com.beltevik.sdk.camera.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceView;

import androidx.annotation.Keep;

/**
 * Measures itself to a fixed aspect ratio that covers the offered space, then shifts by negative
 * offsets so the overflow is cropped evenly. The ratio is 9:16 in portrait and 16:9 otherwise.
 */
@Keep
public class AutoFitSurfaceView extends SurfaceView {

    public int mRatioWidth = 0;
    public int mRatioHeight = 0;
    public int marginTop = 0;
    public int marginStart = 0;

    public boolean sizeChanged = false;
    public int previousWidth = 0;
    public int previousHeight = 0;

    public AutoFitSurfaceView(Context context) {
        this(context, null);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs, int defStyle) {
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
        // Zero is accepted and makes onMeasure fall back to the default measurement.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size can not be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    /**
     * Offsets are stored as zero or negative, so this returns the overflow on one side as a
     * positive number.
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
            // Fit the height first. If that is narrower than the offered width, fit the width
            // instead, so the result covers both. At 9:16, 1080x2000 offered gives 1125x2000.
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
                        // Half the overflow, negated, centers the view. For 1125 wide in 1080,
                        // integer division gives -22.
                        marginStart = -(newWidth - width) / 2;
                        setX(marginStart);
                    } else if (0 != marginStart) {
                        marginStart = 0;
                        setX(0);
                    }
                    if (newHeight != height) {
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
        // Marks that the next onMeasure should recompute the centering offsets. The flag is
        // cleared only when that recompute runs.
        sizeChanged = true;
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
