/*
 * Draws a tag label into an Android bitmap and uploads it into an OpenGL texture, sizing the
 * canvas from either the tracker's bitmap or the text bounds. renderLabel picks the measuring
 * method, and measureBitmap or measureText fills canvasSize and offset, which the drawing steps
 * use to place the content; with showBackground the bitmap gets lineHeight extra rows on top for
 * the tail. The anchor field is only set by renderLabel, so getAnchor returns null before the
 * first render.
 */
package app.render.tags.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLUtils;

import app.gl2.Texture;
import app.render.tags.model.TagLabelStyle;

import com.beltevik.sdk.viewer.tags.model.Tag2DTracker;

public class TagLabelRenderer {

    /**
     * Must be non-null before measureBitmap, which reads the tracker's bitmap.
     */
    public Tag2DTracker mTracker = null;

    /**
     * Zeroed by the constructor; no method here writes it, though its shape fits the canvasSize
     * parameter of the measure methods.
     */
    public int[] size = {0, 0};
    public String text;

    // updated only when needed
    public long lastUpdate = 0;

    /**
     * Added on both sides of each dimension before rounding up to a multiple of 8.
     */
    public int paddingX = 12;
    public int paddingY = 8;
    /**
     * Rows reserved above the label body for the tail when showBackground is set.
     */
    public int lineHeight = 16;
    public int tailWidth = 14;
    public Point anchor = null;
    public float cornerRadius = 5.0f;

    public boolean showBackground = true;
    public boolean showTail = true;

    public TagLabelRenderer(Tag2DTracker tracker, String name) {
        mTracker = tracker;
        text = name;
        size[0] = size[1] = 0;
    }

    public Point getAnchor() {
        return anchor;
    }

    /**
     * Each side gets padding twice, then is rounded to the next multiple of 8, adding a full 8
     * when already aligned. Example: a 100x30 bitmap gives 124 -> 128 and 46 -> 48, so offset is
     * (14, 9). The returned bounds start at the origin; null arrays are skipped.
     */
    public Rect measureBitmap(int[] canvasSize, int[] offset) {
        Bitmap b = mTracker.getLansator().bitmap;
        int paddedWidth = b.getWidth() + 2 * paddingX;
        int measureCanvasWidth = paddedWidth - paddedWidth % 8 + 8;
        int paddedHeight = b.getHeight() + 2 * paddingY;
        int measureCanvasHeight = paddedHeight - paddedHeight % 8 + 8;

        Rect bounds = new Rect(0, 0, b.getWidth(), b.getHeight());

        if (offset != null) {
            offset[0] = (measureCanvasWidth - b.getWidth()) / 2;
            offset[1] = (measureCanvasHeight - b.getHeight()) / 2;
        }
        if (canvasSize != null) {
            canvasSize[0] = measureCanvasWidth;
            canvasSize[1] = measureCanvasHeight;
        }
        return bounds;
    }

    /**
     * Text bounds are relative to the baseline, so top is usually negative; padding and rounding
     * match measureBitmap. Example: 60x14 text gives 84 -> 88 and 30 -> 32, with offset (14, 9).
     */
    public Rect measureText(String text, Paint paint, int[] canvasSize, int[] offset) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int measureCanvasWidth = bounds.width() + 2 * paddingX;
        measureCanvasWidth = measureCanvasWidth - measureCanvasWidth % 8 + 8;
        int measureCanvasHeight = bounds.height() + 2 * paddingY;
        measureCanvasHeight = measureCanvasHeight - measureCanvasHeight % 8 + 8;
        if (offset != null) {
            offset[0] = (measureCanvasWidth - bounds.width()) / 2;
            offset[1] = (measureCanvasHeight - bounds.height()) / 2;
        }
        if (canvasSize != null) {
            canvasSize[0] = measureCanvasWidth;
            canvasSize[1] = measureCanvasHeight;
        }
        return bounds;
    }

    /**
     * Reuses the given texture when non-null, otherwise creates one, and returns the texture that
     * received the upload. Binding and uploading go through GLES, so a current GL context is
     * needed on the calling thread.
     */
    public Texture renderLabel(TagLabelStyle gridTag, Texture texture) {
        int[] canvasSize = {0, 0};
        int[] offset = {0, 0};
        Texture bindTexture;
        if (texture == null) {
            bindTexture = new Texture();
        }else {
            bindTexture = texture;
        }
        Paint paint = new Paint();
        paint.setTextSize( gridTag.textSize );
        paint.setColor( gridTag.textColor );
        paint.setAntiAlias(true);


        Rect bounds;
        boolean renderText = true;

        // The cached flag switches to bitmap mode: the canvas is sized from the tracker's bitmap
        // and renderText is cleared, so the steps below draw gridTag.bitmap instead of text.
        if ( gridTag.cached ) {
            // create the texture to be the size of the Image bitmap
            bounds = measureBitmap(canvasSize, offset);
            renderText = false;
        } else {
            // size the texture to the text
            bounds = measureText(text, paint, canvasSize, offset);
        }

        Bitmap label = null;
        if( showBackground ) {
            // save extra lineHeight for tail
            label = Bitmap.createBitmap(canvasSize[0], canvasSize[1]+lineHeight, Bitmap.Config.ARGB_8888);
            // canvas size will be larger than text height
            Canvas canvas = new Canvas(label);
            // draw background
            if ( showTail ) {
                Paint white = new Paint();
                white.setAntiAlias( true );
                int rgb8 = gridTag.backgroundColor;
                // Alpha in 0..1 maps to 0..255 by truncation, so 0.5 gives 127; only the RGB
                // channels of backgroundColor are used.
                int a = (int) (255.0f * gridTag.alpha);
                white.setARGB(a, Color.red(rgb8), Color.green(rgb8), Color.blue(rgb8));
                white.setStyle(Paint.Style.FILL);

                // The rectangle starts lineHeight rows down, leaving the top strip for the tail;
                // the -1 keeps right and bottom edges inside the bitmap.
                canvas.drawRoundRect(0, lineHeight, canvasSize[0] - 1, canvasSize[1] + lineHeight - 1, cornerRadius, cornerRadius, white);

                Path tail = new Path();
                // The tail is a centered triangle whose base sits on the rectangle's top edge and
                // whose apex is at row 0; with width 128 and tailWidth 14 the base spans 57 to 71
                // and the apex is at 64.
                tail.moveTo((canvasSize[0] - tailWidth) / 2f, lineHeight);
                tail.lineTo(canvasSize[0] / 2f, 0);
                tail.lineTo((canvasSize[0] + tailWidth) / 2f, lineHeight);
                tail.moveTo((canvasSize[0] - tailWidth) / 2f, lineHeight);
                tail.close();
                canvas.drawPath(tail, white);
            }
            if ( renderText == false ) {
                // Subtracting bounds.left and bounds.top puts the content's top-left at offset,
                // and lineHeight moves it below the tail strip.
                canvas.drawBitmap(gridTag.bitmap, offset[0] - bounds.left, lineHeight + offset[1] - bounds.top, paint);
            } else {
                canvas.drawText(text, offset[0] - bounds.left, lineHeight + offset[1] - bounds.top, paint);
            }
        } else {
            // Without the background flag no tail strip is reserved, so content is placed at
            // offset directly.
            label = Bitmap.createBitmap(canvasSize[0], canvasSize[1], Bitmap.Config.ARGB_8888);
            // canvas size will be larger than text height
            Canvas canvas = new Canvas(label);
            // Here showTail only decides whether the rounded rectangle is filled; no tail path is
            // drawn, and the rectangle is inset one pixel on every side.
            if ( showTail ) {
                // draw background
                Paint white = new Paint();
                white.setAntiAlias( true );
                int rgb8 = gridTag.backgroundColor;
                int a = (int) (255.0f * gridTag.alpha);
                white.setARGB(a, Color.red(rgb8), Color.green(rgb8), Color.blue(rgb8));
                white.setStyle(Paint.Style.FILL);

                canvas.drawRoundRect(1, 1, canvasSize[0] - 1, canvasSize[1] - 1, cornerRadius, cornerRadius, white);
            }
            if ( renderText == false ) {
                canvas.drawBitmap(gridTag.bitmap, offset[0] - bounds.left, offset[1] - bounds.top, paint);
            } else {
                canvas.drawText(text, offset[0] - bounds.left, offset[1] - bounds.top, paint);
            }
        }

        // upload the label bitmap into the texture
        bindTexture.bind( 0 );
        bindTexture.applyParameters();
        // Copies the bitmap into level 0 of the texture's target in the bitmap's own format, which
        // lets the bitmap be recycled right after.
        GLUtils.texImage2D(bindTexture.target, 0, label, 0);
        // The anchor is the top center of the bitmap, for example (64, 0) for a 128-wide label,
        // which is the tail apex when background and tail are drawn.
        anchor = new Point( label.getWidth()/2,  0);
        // Frees the pixel memory at once; the bitmap must not be used after this.
        label.recycle();
        return bindTexture;
    }
}
