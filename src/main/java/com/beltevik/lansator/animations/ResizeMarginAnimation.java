/*
 * Animates a view's left margin, top margin, bottom margin and height from their current layout
 * values toward targets, deriving width from the display width so the view stays centred. Start
 * values are read once in the constructor from the view's MarginLayoutParams, so the view must
 * already have them or the cast fails. Each frame interpolates the changes linearly, nudges width
 * and height onto multiples of 4, writes the params and requests a new layout.
 */
package com.beltevik.lansator.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeMarginAnimation extends Animation {

    private final int mMarginWidth, mStartMarginWidth, mCurrentHeight, mHeight,
            mMarginTop, mStartMarginTop, mMarginBottom, mStartMarginBottom, mDisplayWidth;

    private View mView;

    public ResizeMarginAnimation(View view, int DisplayWidth, int marginWidth, int height,
                                 int marginTop, int marginBottom) {
        ViewGroup.MarginLayoutParams marginLP = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        mView = view;
        mMarginWidth = marginWidth;
        mDisplayWidth = DisplayWidth;
        mStartMarginWidth = marginLP.leftMargin;
        mHeight = height;
        mCurrentHeight = marginLP.height;
        mMarginTop = marginTop;
        mStartMarginTop = marginLP.topMargin;
        mMarginBottom = marginBottom;
        mStartMarginBottom = marginLP.bottomMargin;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.MarginLayoutParams marginLP = (ViewGroup.MarginLayoutParams)mView.getLayoutParams();
        // force the resulting width to be a multiple of 4. We could lose a bit of precision
        int investedMarginWidth = (int) ((mMarginWidth - mStartMarginWidth) * interpolatedTime);
        // With an even display width, width is display minus twice the margin, so the margin is
        // decreased until that is divisible by 4; e.g. display 1080, start 0, change 31 gives
        // 1018, so it drops to 30 and width 1020.
        while((mDisplayWidth % 2) == 0 && ((mDisplayWidth - (mStartMarginWidth + investedMarginWidth)*2) % 4) != 0){
            investedMarginWidth --;
        }
        int investedMarginTop = (int) ((mMarginTop - mStartMarginTop) * interpolatedTime);
        int investedHeight = (int) ((mHeight - mCurrentHeight) * interpolatedTime);
        // force height to be a multiple of 4. We could lose a bit of precision
        while(((mCurrentHeight + investedHeight) % 4) != 0){
            investedHeight ++;
        }

        // A target bottom margin of -1 leaves the bottom margin unchanged.
        if(mMarginBottom != -1) {
            marginLP.bottomMargin = (int) ((mMarginBottom - mStartMarginBottom) * interpolatedTime) + mStartMarginBottom;
        }
        marginLP.leftMargin = mStartMarginWidth + investedMarginWidth;
        marginLP.topMargin = mStartMarginTop + investedMarginTop;
        // The absolute value makes a negative left margin shrink the width just as a positive one
        // does.
        marginLP.width = mDisplayWidth - Math.abs(mStartMarginWidth + investedMarginWidth) * 2;
        marginLP.height = mCurrentHeight + investedHeight;
        mView.requestLayout();



    }


}
