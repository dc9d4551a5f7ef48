/*
 * RelativeLayout that draws a line figure behind its children: a small circle at the top centre, a
 * stroke down to a second circle on a horizontal line at topLineHeight, and a line running left to
 * a circle from which a vertical line drops to the bottom, with a short tick to the right. Sizes
 * are dp values converted to pixels in the constructor. onSizeChanged stores the size, moves the
 * left line to 28% of the width and builds the vertical gradient shader. onLayout and onViewAdded
 * reset the left and top padding so that children sit to the right of and below the lines.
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
import android.widget.RelativeLayout;

import com.beltevik.lansator.R;
import com.beltevik.lansator.helpers.UIHelper;

public class FeedTopLineRelativeLayout extends RelativeLayout {
    private Paint paintLine;
    /**
     * Last size from onSizeChanged; both are zero until the first size change, so drawing before
     * then places the centre figures at x 0.
     */
    private int w, h;
    private int circleRadius = 0;
    private int strokeWidth = 0;
    private int topLineHeight = 0;
    private int leftLineAlignment = 0;
    private int tinyLineAlignmentFromCenter = 0;
    private int tinyLineLength = 0;
    private int spacing = 0;

    private int colorStart;
    private int colorEnd;

    public FeedTopLineRelativeLayout(Context context) {
        this(context, null, -1);
    }

    public FeedTopLineRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public FeedTopLineRelativeLayout(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);

        circleRadius = UIHelper.convertDpToPixel(4f);
        strokeWidth = UIHelper.convertDpToPixel(3);
        topLineHeight = UIHelper.convertDpToPixel(34);
        // Starting value only, used for padding set before the first size change; onSizeChanged
        // replaces it with 28% of the width, for example 280 px for a 1000 px wide view.
        leftLineAlignment = UIHelper.convertDpToPixel(120);
        tinyLineAlignmentFromCenter = UIHelper.convertDpToPixel(36);
        tinyLineLength = UIHelper.convertDpToPixel(9);
        spacing = UIHelper.convertDpToPixel(16);


        colorStart = UIHelper.getThemeColor(context, R.attr.colorGradientStart);
        colorEnd = UIHelper.getThemeColor(context, R.attr.colorGradientEnd);

        initPaintLine();
        // ViewGroups skip onDraw by default; this enables the line drawing.
        setWillNotDraw(false);
    }

    private void initPaintLine() {
        paintLine = new Paint();
        paintLine.setFlags(Paint.ANTI_ALIAS_FLAG);
        // The gradient shader set in onSizeChanged paints the strokes instead of this colour.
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

        // draw a small circle on the middle
        canvas.drawCircle(w / 2, circleRadius * 1.5f, circleRadius, paintLine);
        // draw vertical line from the circle to top line
        canvas.drawLine(w / 2, circleRadius * 2.5f, w / 2, topLineHeight - (circleRadius * 1.25f), paintLine);

        // draw horizontal line
        canvas.drawCircle(w / 2, topLineHeight, circleRadius, paintLine);
        // The 1.25-radius insets stop each line just outside a circle's outline; with an 8 px
        // radius the line ends 10 px from the circle centre.
        canvas.drawLine(leftLineAlignment + (circleRadius * 1.25f), topLineHeight, w / 2 - (circleRadius * 1.25f), topLineHeight, paintLine);

        // draw left vertical line to the layout
        canvas.drawCircle(leftLineAlignment, topLineHeight, circleRadius, paintLine);
        // Runs from just below the left circle down to the full height h.
        canvas.drawLine(leftLineAlignment, topLineHeight + (circleRadius * 1.25f), leftLineAlignment, h, paintLine);

        // draw small line to the left
        canvas.drawLine(leftLineAlignment, topLineHeight + tinyLineAlignmentFromCenter, leftLineAlignment + tinyLineLength, topLineHeight + tinyLineAlignmentFromCenter, paintLine);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Left padding is the line position plus spacing and top padding is topLineHeight plus
        // spacing; right and bottom padding are kept as they are.
        setPadding(leftLineAlignment + spacing, topLineHeight + spacing, getPaddingRight(), getPaddingBottom());
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.w = w;
        this.h = h;

        // left line at 28% of the width
        leftLineAlignment  = (int) (w * .28);
        // Gradient runs top to bottom from colorStart to colorEnd over the current height and is
        // rebuilt on every size change.
        paintLine.setShader(new LinearGradient(0, 0, 0, h, colorStart, colorEnd, Shader.TileMode.CLAMP));
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onViewAdded(View child) {
        // Before the first size change this still uses the 120 dp starting value for
        // leftLineAlignment.
        setPadding(leftLineAlignment + spacing, topLineHeight + spacing, getPaddingRight(), getPaddingBottom());
        super.onViewAdded(child);
    }
}
