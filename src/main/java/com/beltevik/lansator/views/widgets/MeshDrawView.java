/*
 * Draws a list of line segments as translucent white strokes, optionally with blurred
 * accent-coloured dots at both ends. The list is swapped as a whole through setLines or clearLines
 * and is only read in onDraw. Neither setter invalidates, so callers must trigger the redraw.
 */
package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.beltevik.lansator.R;

import java.util.ArrayList;

public class MeshDrawView extends View {
    public Paint endpointPaint;
    public Paint linePaint;
    /**
     * A null list and an empty list both draw nothing.
     */
    public ArrayList<Line> lines = null;
    public boolean drawEndpoints = true;

    public MeshDrawView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        // Raw pixels, not scaled for screen density.
        linePaint.setStrokeWidth(6);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        // Set after setColor because setColor also replaces alpha; 75 of 255 is about 29% opacity.
        linePaint.setAlpha(75);

        endpointPaint = new Paint();
        endpointPaint.setAntiAlias(true);
        endpointPaint.setStrokeWidth(30);
        endpointPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        // Set dot style
        endpointPaint.setStyle(Paint.Style.FILL);
        endpointPaint.setStrokeJoin(Paint.Join.ROUND);
        endpointPaint.setStrokeCap(Paint.Cap.ROUND);
        // Blur radius of 8 px softens the dot edges.
        endpointPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
        endpointPaint.setAlpha(75);
    }

    public void clearLines() {
        lines = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself, so later changes to it appear on the next draw.
     */
    public void setLines(ArrayList<Line> lines) {
        this.lines = lines;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (lines != null && !lines.isEmpty()) {
            for (Line li : lines) {
                canvas.drawLine(li.startX, li.startY, li.endX, li.endY, linePaint);
                if (drawEndpoints) {
                    // Dots have a fixed 10 px radius, centred on each endpoint.
                    canvas.drawCircle(li.startX, li.startY, 10, endpointPaint);
                    canvas.drawCircle(li.endX, li.endY, 10, endpointPaint);
                }
            }
        }
    }

    /**
     * Endpoints are in this view's pixel coordinates.
     */
    static public class Line {
        public float startX, startY, endX, endY;

        public Line(float startX, float startY, float endX, float endY) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
        }
    }
}
