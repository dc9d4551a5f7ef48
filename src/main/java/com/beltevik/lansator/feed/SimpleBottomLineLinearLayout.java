/*
 * LinearLayout that draws a vertical gradient line at 8% of its width, from the top down to a
 * small circle near the bottom. onSizeChanged places the line, builds the gradient from colorEnd
 * at the top to colorStart at the bottom, and, when there is exactly one child, sets its margins
 * so it sits right of the line. onViewAdded refuses a third child.
 */
package com.beltevik.lansator.feed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.beltevik.lansator.R;
import com.beltevik.lansator.helpers.UIHelper;

public class SimpleBottomLineLinearLayout extends LinearLayout {
    private Paint paintLine;
    private int w, h;
    private int circleRadius = 0;
    private int strokeWidth = 0;
    private int paddingTopRight = 0;
    private int lineAlignment = 0;
    /**
     * Half of this is added to the child's left margin; 36 dp gives an extra 18 dp.
     */
    private int centerWidth = 0;
    private int paddingBottom = 0;

    private int colorStart;
    private int colorEnd;


    public SimpleBottomLineLinearLayout(Context context) {
        this(context, null, -1);
    }

    public SimpleBottomLineLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public SimpleBottomLineLinearLayout(Context context, AttributeSet attrs,
                                        int defStyle) {
        super(context, attrs, defStyle);
        circleRadius = UIHelper.convertDpToPixel(4f);
        paddingTopRight = UIHelper.convertDpToPixel(12);
        strokeWidth = UIHelper.convertDpToPixel(3);
        centerWidth = UIHelper.convertDpToPixel(36);
        paddingBottom = UIHelper.convertDpToPixel(8f);

        colorStart = UIHelper.getThemeColor(context, R.attr.colorGradientStart);
        colorEnd = UIHelper.getThemeColor(context, R.attr.colorGradientEnd);


        initPaintLine();
        setWillNotDraw(false);
    }

    private void initPaintLine() {
        paintLine = new Paint();
        paintLine.setFlags(Paint.ANTI_ALIAS_FLAG);
        paintLine.setColor(Color.BLACK);
        paintLine.setStrokeCap(Cap.ROUND);
        paintLine.setStrokeWidth(strokeWidth);
        paintLine.setStyle(Style.STROKE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // draw left vertical line to the layout
        canvas.drawLine(lineAlignment, 0, lineAlignment, h - circleRadius * 2.5f, paintLine);

        // The circle's centre is 1.5 radii above the bottom, so its top edge is at h - 2.5 radii,
        // where the line above ends; with an 8 px radius both points are h - 20.
        canvas.drawCircle(lineAlignment, h - circleRadius * 1.5f, circleRadius, paintLine);

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.w = w;
        this.h = h;

        // line at 8% of the width
        lineAlignment = (int) (w * .08);
        // Margins are set only for a single child; with two children the layout params are left as
        // they are.
        if (getChildCount() == 1)
        {
            View v = getChildAt(0);
            LinearLayout.LayoutParams lp = (LayoutParams) v.getLayoutParams();
            // With the line at 40 px and centerWidth at 72 px, the child's left margin becomes 76
            // px.
            lp.leftMargin = lineAlignment + centerWidth/2;
            lp.bottomMargin = paddingBottom;
            lp.topMargin = paddingTopRight;
            v.setLayoutParams(lp);
        }

        // Colours are reversed relative to the top-line layout: colorEnd at the top, colorStart at
        // the bottom.
        paintLine.setShader(new LinearGradient(0, 0, 0, h, colorEnd, colorStart, Shader.TileMode.CLAMP));

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onViewAdded(View child) {
        // The count already includes the child being added, so adding a third child throws.
        if (getChildCount() > 2)
            throw new RuntimeException("this layout is not meant to host more than 2 childs");
        super.onViewAdded(child);
    }
}
