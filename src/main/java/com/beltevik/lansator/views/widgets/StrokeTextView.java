/*
 * A TextView that calls the full draw six times on the same canvas each frame, so partly
 * transparent pixels, such as anti-aliased text edges, build up over one another. The two-argument
 * constructor also turns off the drawing cache.
 */
package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class StrokeTextView extends TextView {

  public StrokeTextView(Context context) {
    super(context);
  }

  public StrokeTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setDrawingCacheEnabled(false);
  }

  public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  // Draws the view several times on top of itself.
  @Override public void draw(Canvas canvas) {
    for (int i = 0; i < 6; i++) {
      super.draw(canvas);
    }
  }
}
