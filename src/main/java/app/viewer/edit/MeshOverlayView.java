/*
 * Draws a mesh as line segments over the image. EditorPreviewView.setImage fills the segments list
 * in this view's pixels, and each entry becomes a faint white line with a blurred dot of the mesh
 * color at each end. The constructor sets up both paints once, converting dp sizes through the
 * display metrics, so onDraw only walks the list.
 */
package app.viewer.edit;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

public class MeshOverlayView extends View {

    public static class Segment {

        public float startX;
        public float startY;
        public float endX;
        public float endY;

        public Segment(float startX, float startY, float endX, float endY) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
        }
    }

    public Paint fillPaint;

    public Paint strokePaint;

    public float pointRadius;

    public int meshColor;

    public ArrayList<Segment> segments;

    public MeshOverlayView(Context context) {
        super(context);

        fillPaint = new Paint();
        strokePaint = new Paint();
        segments = null;

        if (Build.VERSION.SDK_INT >= 23) {
            meshColor = context.getColor(EditorResources.lansator_mesh_color);
        } else {
            meshColor = context.getResources().getColor(EditorResources.lansator_mesh_color);
        }

        strokePaint.setAntiAlias(true);

        // The dp sizes become pixels via density, e.g. 3 dp is 6 px at density 2.
        float strokeWidth = (float) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                3,
                getResources().getDisplayMetrics()));

        float lineWidth = (float) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                15,
                getResources().getDisplayMetrics()));

        // Radius of the endpoint dots: 4 dp, or 8 px at density 2.
        pointRadius = (float) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                4,
                getResources().getDisplayMetrics()));

        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // Alpha is set after setColor because setColor replaces the alpha too. 75 of 255 is about
        // 29% opaque.
        strokePaint.setAlpha(75);

        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(lineWidth);
        fillPaint.setColor(meshColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        // An 8-pixel normal blur softens the edges of the dots.
        fillPaint.setMaskFilter(new BlurMaskFilter(8f, BlurMaskFilter.Blur.NORMAL));
        fillPaint.setAlpha(75);

        segments = new ArrayList<>();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (segments == null) return;

        final Paint stroke = strokePaint;
        final Paint fill = fillPaint;
        final float dot = pointRadius;

        // Lines are drawn before dots so each dot sits on its line. A vertex shared by several
        // segments gets one dot per segment.
        for (Segment seg : segments) {
            canvas.drawLine(seg.startX, seg.startY, seg.endX, seg.endY, stroke);
            canvas.drawCircle(seg.startX, seg.startY, dot, fill);
            canvas.drawCircle(seg.endX, seg.endY, dot, fill);
        }
    }
}
