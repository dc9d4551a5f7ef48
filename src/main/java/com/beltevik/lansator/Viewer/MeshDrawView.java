/*
 * Overlay view that draws mesh edges, each as a translucent white line with a blurred dot at both
 * ends. Callers clear the list with resetLines, add edges in view pixels with addLine, then
 * invalidate. onDraw draws nothing while the list is null or empty.
 */
package com.beltevik.lansator.Viewer;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.beltevik.lansator.R;

import java.util.ArrayList;

/**
 * Drawing mesh
 */
class MeshDrawView extends View {

    Paint paintPt = new Paint();
    Paint paintLine = new Paint();

    /**
     * Null until resetLines is first called; addLine needs that call first, or it throws
     * NullPointerException.
     */
    ArrayList<Line> lines = null;

    public MeshDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paintLine.setAntiAlias(true);
        paintLine.setStrokeWidth(6f);
        paintLine.setColor(Color.WHITE);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeJoin(Paint.Join.ROUND);
        paintLine.setStrokeCap(Paint.Cap.ROUND);
        // setAlpha comes after setColor because setColor replaces the alpha; 75 of 255 leaves
        // lines about 30% opaque.
        paintLine.setAlpha(75);

        paintPt.setAntiAlias(true);
        paintPt.setStrokeWidth(30f);
        paintPt.setColor(ContextCompat.getColor(context, R.color.color_primary));
        paintPt.setStyle(Paint.Style.FILL);
        paintPt.setStrokeJoin(Paint.Join.ROUND);
        paintPt.setStrokeCap(Paint.Cap.ROUND);
        paintPt.setMaskFilter(new BlurMaskFilter(8f, BlurMaskFilter.Blur.NORMAL));
        paintPt.setAlpha(75);
    }

    public void resetLines() {
        lines = new ArrayList<>();
    }

    public void addLine(float x1, float y1, float x2, float y2) {
        lines.add(new Line(x1, y1, x2, y2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (lines == null || lines.isEmpty())
            return;

        for (Line line : lines) {
            canvas.drawLine(line.startX, line.startY, line.stopX, line.stopY, paintLine);
            // An endpoint shared by several edges gets one dot per edge, so overlapping
            // translucent dots can look brighter.
            canvas.drawCircle(line.startX, line.startY, 10f, paintPt);
            canvas.drawCircle(line.stopX, line.stopY, 10f, paintPt);
        }
    }
}
