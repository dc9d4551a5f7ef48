/*
 * A LinearLayout for two children that draws a vertical gradient timeline between them at 28% of
 * its width, with short ticks, an optional middle tick and a circle at the bottom. onSizeChanged
 * fixes the line position, sizes the two children around it and builds the gradient, and onDraw
 * then paints from those fields.
 */
package com.beltevik.lansator.feed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.beltevik.lansator.helpers.UIHelper;

public class FeedBottomLineLinearLayout extends LinearLayout {

    private int width;
    private int height;
    private Paint paintLine;
    private int lineAlignment;
    private boolean descriptionLineVisible = false;

    private int paddingTopLeft;
    private int paddingBottom;
    private int paddingTopRight;

    private int circleRadius = 0;
    private int strokeWidth = 0;


    private int leftLine = 0;
    private int bottomRightLine = 0;
    private int centerWidth;
    private int colorStart;
    private int colorEnd;

    public FeedBottomLineLinearLayout(Context context) {
        this(context, null);
    }

    public FeedBottomLineLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public FeedBottomLineLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // All sizes are converted from dp to pixels once, here; the two colours are theme colours
        // read by resource id.
        circleRadius = UIHelper.convertDpToPixel(4);

        paddingTopLeft = UIHelper.convertDpToPixel(4);
        paddingTopRight = UIHelper.convertDpToPixel(12);
        strokeWidth = UIHelper.convertDpToPixel(3);

        centerWidth = UIHelper.convertDpToPixel(36);
        leftLine = UIHelper.convertDpToPixel(18);
        bottomRightLine = UIHelper.convertDpToPixel(22);
        paddingBottom = UIHelper.convertDpToPixel(4);

        colorStart = UIHelper.getThemeColor(context, 2130772239);
        colorEnd = UIHelper.getThemeColor(context, 2130772240);

        initPaintLine();

        // ViewGroups skip onDraw by default; without this the line would never be painted.
        setWillNotDraw(false);

    }

    private void initPaintLine() {
        paintLine = new Paint();
        paintLine.setFlags(Paint.ANTI_ALIAS_FLAG);
        paintLine.setColor(Color.BLACK);
        paintLine.setStrokeCap(Paint.Cap.ROUND);
        paintLine.setStrokeWidth(strokeWidth);
        paintLine.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The line stops at height - 2.5 radius, the top of the circle centred at height - 1.5
        // radius, so line and circle meet.
        canvas.drawLine(lineAlignment, 0, lineAlignment, height - circleRadius * 2.5f, paintLine);
        // The upper tick points left, toward the first child.
        canvas.drawLine(lineAlignment - centerWidth / 4, leftLine + paddingTopLeft, lineAlignment, leftLine + paddingTopLeft, paintLine);
        if (descriptionLineVisible) {
            // Centres the middle tick in the space above the lower tick. With 1 dp = 1 px, height
            // 200 gives 12 + (200 - 12 - 44 - 4) / 2 = 82, while the lower tick sits at 200 - 22 -
            // 4 = 174.
            int alignY = paddingTopRight + (height - paddingTopRight - bottomRightLine * 2 - paddingBottom) / 2;
            canvas.drawLine(lineAlignment, alignY, lineAlignment + centerWidth / 4, alignY, paintLine);
        }
        canvas.drawLine(lineAlignment, height - bottomRightLine - paddingBottom, lineAlignment + centerWidth / 4, height - bottomRightLine - paddingBottom, paintLine);
        canvas.drawCircle(lineAlignment, height - circleRadius * 1.5f, circleRadius, paintLine);

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.width = w;
        this.height = h;
        // Example: width 1000 px and centerWidth 72 px put the line at 280. The first child is 244
        // wide with a 36 px right margin, the second starts 36 px right of the line, and ticks are
        // 18 px long.
        lineAlignment = (int) (width * 0.28);

        // Children are positioned only when exactly two are present; with fewer, they keep their
        // own layout parameters.
        if (this.getChildCount() == 2) {
            View view = this.getChildAt(0);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            lp.width = lineAlignment - centerWidth / 2;
            lp.rightMargin = centerWidth / 2;
            lp.topMargin = paddingTopLeft;
            view.setLayoutParams(lp);

            view = this.getChildAt(1);
            lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            lp.leftMargin = centerWidth / 2;
            lp.topMargin = paddingTopRight;
            lp.bottomMargin = paddingBottom;
            view.setLayoutParams(lp);
        }

        // The gradient runs top to bottom from colorEnd to colorStart; as the shader, it supplies
        // the stroke colour in place of black.
        paintLine.setShader(new LinearGradient(0, 0, 0, h, colorEnd, colorStart,
                android.graphics.Shader.TileMode.CLAMP));
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onViewAdded(View child) {
        // Runs after the child is attached, so a count above 2 means a third child was just added.
        if (this.getChildCount() > 2)
            throw new RuntimeException("this layout is not meant to host more than 2 childs");
        super.onViewAdded(child);
    }


    public FeedBottomLineLinearLayout withDescriptionLineVisible(boolean descriptionLineVisible) {
        // Returns the same instance for chaining. No redraw is requested, so the change shows on
        // the next draw.
        this.descriptionLineVisible = descriptionLineVisible;
        return this;
    }
}
