/*
 * Draws a gradient connector over a LinearLayout. It draws a vertical stroke at 28% of the width,
 * a short tick to its left near the top, optional ticks to its right in the middle and near the
 * bottom, and a hollow circle at the bottom. The constructor fixes every size in dp and reads the
 * two gradient colours from theme attributes. onSizeChanged sets the line position, the height and
 * a full-height shader, so the drawing only lands in place after the first size change. Adding a
 * third child throws.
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
import android.widget.LinearLayout;

import app.util.ViewUtils;

import com.beltevik.lansator.R;

public class FeedBottomLineLinearLayout extends LinearLayout {

  public Paint paint;
  /**
   * X of the vertical stroke, 0 until onSizeChanged sets it to 28% of the width.
   */
  public int lineX;
  public int height;
  public boolean middleLineEnabled = false;
  public boolean bottomLineEnabled = true;
  public int dotRadius = 0;
  public int strokeWidth = 0;
  public int topInset = 0;
  public int bottomInset = 0;
  public int lineSpacing;
  public int startOffset;
  public int lineLength;
  public int gap;
  public int gradientStart;
  public int gradientEnd;

  public FeedBottomLineLinearLayout(Context context) {
    this(context, null, -1);
  }

  public FeedBottomLineLinearLayout(Context context, AttributeSet attrs) {
    this(context, attrs, -1);
  }

  public FeedBottomLineLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    dotRadius = ViewUtils.dpToPx(4.0f);
    lineSpacing = ViewUtils.dpToPx(4.0f);
    startOffset = ViewUtils.dpToPx(12.0f);
    strokeWidth = ViewUtils.dpToPx(3.0f);
    lineLength = ViewUtils.dpToPx(36.0f);
    topInset = ViewUtils.dpToPx(18.0f);
    bottomInset = ViewUtils.dpToPx(22.0f);
    gap = ViewUtils.dpToPx(4.0f);

    // obtain these two colors from the theme attributes
    gradientStart = ViewUtils.resolveThemeColor(context, R.attr.lansator_line_start);
    gradientEnd = ViewUtils.resolveThemeColor(context, R.attr.lansator_line_end);

    paint = new Paint();
    // setFlags replaces all flags, leaving anti-aliasing as the only one.
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    // Black only shows until onSizeChanged installs the gradient shader, which then supplies the
    // colour.
    paint.setColor(Color.BLACK);
    paint.setStrokeCap(Paint.Cap.ROUND);

    paint.setStrokeWidth(strokeWidth);
    paint.setStyle(Paint.Style.STROKE);
    // ViewGroups skip onDraw by default, so without this none of the lines would appear.
    setWillNotDraw(false);
  }

  /**
   * Returns this for chaining; it does not invalidate, so the change shows on the next redraw.
   */
  public FeedBottomLineLinearLayout setMiddleLineEnabled(boolean enabled) {
    this.middleLineEnabled = enabled;
    return this;
  }

  /**
   * The vertical stroke ends at height - 2.5r, which is the top edge of the bottom circle (centre
   * height - 1.5r, radius r), so line and circle just touch.
   */
  @Override
  public void onDraw(Canvas canvas) {
    // draw main vertical line
    canvas.drawLine(lineX, 0, lineX, height - 2.5f * dotRadius, paint);
    
    // short horizontal line near the top, left of the vertical line
    float x1 = lineX - lineLength / 4;
    float y1 = topInset + lineSpacing;
    canvas.drawLine(x1, y1, lineX, y1, paint);

    // middle line
    if (middleLineEnabled) {
      // All operands are ints. With height 200, startOffset 12, bottomInset 22 and gap 4: (200 -
      // 12 - 44 - 4) / 2 = 70, so y = 82.
      float y = startOffset + (height - startOffset - bottomInset * 2 - gap) / 2;
      // lineLength / 4 is integer division, e.g. a lineLength of 102 gives a 25 px tick.
      canvas.drawLine(lineX, y, lineX + lineLength / 4, y, paint);
    }

    if (bottomLineEnabled) {
      // With height 200, bottomInset 22 and gap 4 the tick sits at y = 174.
      float y = height - bottomInset - gap;
      canvas.drawLine(lineX, y, lineX + lineLength / 4, y, paint);
    }

    // bottom circle
    canvas.drawCircle(lineX, height - 1.5f * dotRadius, dotRadius, paint);
    // Children are drawn afterwards in dispatchDraw, so they appear above these lines.
    super.onDraw(canvas);
  }

  @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
    this.height = h;
    // For example, a width of 400 puts the line at x = 112.
    this.lineX = (int) (w * 0.28);
    paint.setShader(
        new LinearGradient(0, 0, 0, h, gradientEnd, gradientStart, Shader.TileMode.CLAMP));
    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override public void onViewAdded(View child) {
    // The new child is already counted here, so adding a third one throws.
    if (getChildCount() > 2) {
      throw new RuntimeException("this layout is not meant to host more than 2 childs");
    }
    super.onViewAdded(child);
  }
}
