/*
 * Draws a gradient connector over a RelativeLayout. A hollow circle at the top centre is joined by
 * a vertical stroke to a second circle at topY. A horizontal stroke then leads left to a third
 * circle at lineX, from which a vertical stroke runs to the bottom with a short tick. Children are
 * pushed right of and below the drawing, because their left and top padding is reset to lineX +
 * padding and topY + padding on each layout and each added child. onSizeChanged records the size,
 * moves lineX to 28% of the width and installs a top-to-bottom gradient.
 */
package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.ViewUtils;

import com.beltevik.lansator.R;

public class FeedTopLineRelativeLayout extends RelativeLayout {

  public Paint paint;
  public int dotRadius = 0;
  public int strokeWidth = 0;
  public int topY = 0;
  public int lineX = 0;
  public int width;
  public int height;
  public int horizontalOffset = 0;
  public int horizontalLength = 0;
  public int padding = 0;
  public int gradientStart;
  public int gradientEnd;

  public FeedTopLineRelativeLayout(Context context) {
    this(context, null, -1);
  }

  public FeedTopLineRelativeLayout(Context context, AttributeSet attrs) {
    this(context, attrs, -1);
  }

  public FeedTopLineRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    dotRadius = ViewUtils.dpToPx(4.0f);
    strokeWidth = ViewUtils.dpToPx(3.0f);
    topY = ViewUtils.dpToPx(34.0f);
    // Starting value only; onSizeChanged replaces it, so children added before the first size
    // change are padded from this dp value.
    lineX = ViewUtils.dpToPx(120.0f);
    horizontalOffset = ViewUtils.dpToPx(36.0f);
    horizontalLength = ViewUtils.dpToPx(9.0f);
    padding = ViewUtils.dpToPx(16.0f);

    // obtain these two colors from the theme attributes
    gradientStart = ViewUtils.resolveThemeColor(context, R.attr.lansator_line_start);
    gradientEnd = ViewUtils.resolveThemeColor(context, R.attr.lansator_line_end);

    paint = new Paint();
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    paint.setStrokeCap(Paint.Cap.ROUND);

    paint.setStrokeWidth(strokeWidth);
    paint.setStyle(Paint.Style.STROKE);
    // Without this the ViewGroup would skip onDraw and nothing would be drawn.
    setWillNotDraw(false);
  }

  @Override public void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
  }

  /**
   * Strokes stop 1.25r from circle centres of radius r, leaving a 0.25r gap, e.g. 2 px when r is
   * 8. The top stroke starts at 2.5r, exactly at the lower edge of the top circle centred at 1.5r.
   */
  @Override public void onDraw(Canvas canvas) {
    // top circle
    canvas.drawCircle(width / 2, 1.5f * dotRadius, dotRadius, paint);

    // vertical line from the top circle down to the inner circle
    canvas.drawLine(width / 2, 2.5f * dotRadius, width / 2, topY - 1.25f * dotRadius, paint);

    // inner circle
    canvas.drawCircle(width / 2, topY, dotRadius, paint);

    // horizontal line to the left circle
    canvas.drawLine(lineX + 1.25f * dotRadius, topY, width / 2 - 1.25f * dotRadius, topY, paint);
    canvas.drawCircle(lineX, topY, dotRadius, paint);

    // vertical line down to the bottom
    canvas.drawLine(lineX, topY + 1.25f * dotRadius, lineX, height, paint);

    // short horizontal line
    canvas.drawLine(lineX, topY + horizontalOffset, lineX + horizontalLength,
        topY + horizontalOffset, paint);

    // Children are drawn after this in dispatchDraw, so they sit above the lines.
    super.onDraw(canvas);
  }

  @Override public void onLayout(boolean changed, int l, int t, int r, int b) {
    // setPadding only requests another layout when the values change, so repeated passes settle.
    setPadding(lineX + padding, topY + padding, getPaddingRight(), getPaddingBottom());
    super.onLayout(changed, l, t, r, b);
  }

  @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
    this.width = w;
    this.height = h;
    // For example, a width of 400 gives lineX = 112, overriding the constructor value.
    this.lineX = (int) (w * 0.28);
    paint.setShader(
        new LinearGradient(0, 0, 0, h, gradientStart, gradientEnd, Shader.TileMode.CLAMP));
    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override public void onViewAdded(View child) {
    // Also applied on each child addition, so padding is right even before the first layout.
    setPadding(lineX + padding, topY + padding, getPaddingRight(), getPaddingBottom());
    super.onViewAdded(child);
  }
}
