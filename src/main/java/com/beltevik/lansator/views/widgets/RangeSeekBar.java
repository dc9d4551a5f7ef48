package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.util.ViewUtils;

/**
 * Seek bar between a minimum and a maximum: a track in the background colour and one handle in the
 * handle colour, dragged by touch.
 */
public class RangeSeekBar<T extends Number> extends View {

    public final T absoluteMin;
    public final T absoluteMax;
    public double normalizedValue = 1d;
    public int handleColor;
    public int trackColor;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(32)));
    }

    public void setHandleColor(int color) {
        handleColor = color;
    }

    @Override
    public void setBackgroundColor(int color) {
        trackColor = color;
    }

    /** Redraws with the colours set above. */
    public void applyColors() {
        invalidate();
    }

    public double getSelectedValue() {
        double min = absoluteMin.doubleValue();
        return min + normalizedValue * (absoluteMax.doubleValue() - min);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float radius = getHeight() / 4f;
        float width = getWidth() - 2 * radius;
        if (width <= 0) {
            return false;
        }
        normalizedValue = Math.max(0d, Math.min(1d, (event.getX() - radius) / width));
        invalidate();
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float radius = getHeight() / 4f;
        float y = getHeight() / 2f;
        paint.setColor(trackColor);
        paint.setStrokeWidth(radius / 2f);
        canvas.drawLine(radius, y, getWidth() - radius, y, paint);
        paint.setColor(handleColor);
        canvas.drawCircle(radius + (float) normalizedValue * (getWidth() - 2 * radius), y, radius, paint);
    }
}
