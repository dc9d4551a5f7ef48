/*
 * Shows a bitmap run through a blur and then a color-matrix RenderScript chain, with a
 * MeshOverlayView of mesh edges stacked on top in one FrameLayout. setImage is the single entry
 * point. It filters the bitmap into a reused output buffer, turns index pairs into overlay
 * segments oriented by camera facing, gravity sign and view shape, and then fits the image with a
 * scale-and-rotate matrix. The output bitmap, script group and image matrix are built on the first
 * suitable call and reused afterwards, so later bitmaps must match the first one's size and
 * config.
 */
package app.viewer.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptGroup;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicColorMatrix;
import android.widget.FrameLayout;
import android.widget.ImageView;

import beltevik.vislib.FloatVec;
import beltevik.vislib.IntVec;

public class EditorPreviewView extends FrameLayout {

    public ImageView imageView = null;

    public MeshOverlayView overlay = null;

    /**
     * Built on the first setImage call; its connection type comes from that call's input.
     */
    public ScriptGroup.Builder groupBuilder = null;
    public ScriptGroup scriptGroup;

    public Bitmap filteredBitmap = null;
    public Allocation filteredAllocation = null;

    public ScriptIntrinsicColorMatrix colorMatrixScript;
    public ScriptIntrinsicBlur blurScript;
    public RenderScript renderScript;

    public Matrix matrix;

    /**
     * Once true, later setImage calls keep the existing image matrix even if the view size
     * changes.
     */
    public boolean matrixApplied;

    public EditorPreviewView(Context context) {
        super(context);

        // Touches that reach this container stop here instead of passing on to its parent.
        setOnTouchListener(new NoTouchListener());

        // Both children share these params, so overlay pixel coordinates line up with the image
        // area.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        imageView = new ImageView(context);
        imageView.setLayoutParams(params);
        addView(imageView);

        overlay = new MeshOverlayView(context);
        overlay.setLayoutParams(params);
        // Added after the image view, so it draws on top.
        addView(overlay);

        matrixApplied = false;

        renderScript = RenderScript.create(context);
        colorMatrixScript = ScriptIntrinsicColorMatrix.create(renderScript);

        // Four-channel 8-bit elements, with a 1-pixel radius for a light blur.
        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        float radius = 1f;
        blurScript.setRadius(radius);

        matrix = new Matrix();
    }

    public void setImage(Bitmap bitmap,
                          IntVec meshIndices,
                          FloatVec meshCoordinates,
                          boolean isFrontCamera,
                          float gravityX,
                          Matrix textureMatrix) {

        if (bitmap == null || imageView == null || overlay == null) return;

        final int width = getWidth();
        final int height = getHeight();
        // A square view counts as portrait.
        final boolean isPortraitUi = (width <= height);

        final ImageView view = imageView;

        if (filteredBitmap == null) {
            filteredBitmap = Bitmap.createBitmap(
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    bitmap.getConfig());

            filteredAllocation = Allocation.createFromBitmap(renderScript, filteredBitmap);
        }

        // A new input allocation is made on each call and destroyed in finally, so it is released
        // even if execute throws.
        Allocation inputAllocation = Allocation.createFromBitmap(renderScript, bitmap);

        // The input is rebound on every call because the group holds kernels, not this allocation.
        blurScript.setInput(inputAllocation);

        try {
            if (groupBuilder == null) {
                groupBuilder = new ScriptGroup.Builder(renderScript);
                groupBuilder.addKernel(blurScript.getKernelID());
                groupBuilder.addKernel(colorMatrixScript.getKernelID());

                groupBuilder.addConnection(
                        inputAllocation.getType(),
                        blurScript.getKernelID(),
                        colorMatrixScript.getKernelID());

                scriptGroup = groupBuilder.create();
                // Only the last kernel's output is bound; the blur result stays inside the group.
                scriptGroup.setOutput(colorMatrixScript.getKernelID(), filteredAllocation);
            }

            scriptGroup.execute();
        } finally {
            inputAllocation.destroy();
        }

        filteredAllocation.copyTo(filteredBitmap);

        view.setImageBitmap(filteredBitmap);
        overlay.segments.clear();

        // rotation and mirroring follow the camera facing and the sign of gravityX
        int rotation = 90;
        boolean flipHorizontally;
        boolean flipVertically;
        float[] temp = new float[4];

        if (isFrontCamera) {
            if (gravityX >= 0) {
                flipVertically = true;
                flipHorizontally = false;
            } else {
                flipVertically = false;
                flipHorizontally = true;
                rotation += 180;
            }
        } else {
            // For the back camera, zero and negative gravityX take this branch, and so does NaN.
            // For the front camera, zero goes with positive.
            if (!(gravityX >= 0) || gravityX == 0) {
                flipVertically = false;
                flipHorizontally = true;
            } else {
                flipVertically = true;
                flipHorizontally = false;
                rotation += 180;
            }
        }

        // The new vertical flip is the negation of the old horizontal one, not a plain swap.
        // Example: back camera, gravityX 2, landscape: flipV true and flipH false become flipH
        // true and flipV true, and rotation goes from 270 to 180.
        if (!isPortraitUi) {
            // landscape: swap the flip axes and turn a quarter back
            boolean nextFlipVertically = !flipHorizontally;
            flipHorizontally = flipVertically;
            flipVertically = nextFlipVertically;
            rotation -= 90;
        }

        // Indices come in pairs, one segment each, so an odd trailing index is ignored. For
        // example, size 5 gives 2 segments. Index k reads its x and y at positions 2k and 2k+1 of
        // meshCoordinates.
        for (int i = 0; i < meshIndices.size() / 2; i++) {
            try {
                int startIndex = meshIndices.get(i * 2);
                int endIndex = meshIndices.get(i * 2 + 1);

                temp[0] = meshCoordinates.get(startIndex * 2);
                temp[1] = meshCoordinates.get(startIndex * 2 + 1);
                temp[2] = meshCoordinates.get(endIndex * 2);
                temp[3] = meshCoordinates.get(endIndex * 2 + 1);
                textureMatrix.mapPoints(temp);

                float x1, x2, y1, y2;
                if (isPortraitUi) {
                    x1 = temp[1];
                    y1 = temp[0];

                    x2 = temp[3];
                    y2 = temp[2];
                } else {
                    x1 = temp[0];
                    y1 = temp[1];

                    x2 = temp[2];
                    y2 = temp[3];
                }

                // Mirroring within 0..1, e.g. 0.2 becomes 0.8, before scaling by the view size.
                if (flipHorizontally) {
                    x1 = 1 - x1;
                    x2 = 1 - x2;
                }

                if (flipVertically) {
                    y1 = 1 - y1;
                    y2 = 1 - y2;
                }

                overlay.segments.add(new MeshOverlayView.Segment(
                        x1 * width, y1 * height, x2 * width, y2 * height));
            } catch (IndexOutOfBoundsException exc) {
                return;
            }
        }

        if (overlay.getAlpha() != 1f) {
            overlay.setAlpha(1f);
        }

        overlay.forceLayout();
        overlay.invalidate();

        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        // Runs at most once, and only after layout gives a nonzero size, so a call made before
        // layout leaves the matrix for a later call.
        if (matrixApplied || viewWidth == 0 || viewHeight == 0) return;

        float scale;
        // bmpw holds the bitmap height and bmph its width, to match the quarter turn in portrait.
        int bmpw = bitmap.getHeight();
        int bmph = bitmap.getWidth();

        matrix.reset();

        if (isPortraitUi) {
            // The larger ratio makes the image cover the view, cropping the overflow. For example,
            // a 1920x1080 bitmap in a 1080x2000 view gives max(1080/1080, 2000/1920) ≈ 1.04.
            scale = Math.max(viewWidth / (float) bmpw, viewHeight / (float) bmph);
        } else {
            scale = Math.max(viewWidth / (float) bmph, viewHeight / (float) bmpw);
        }

        // The order matters: center the bitmap on the origin, scale, rotate about that center,
        // then move it to the view center.
        matrix.preTranslate(-bmph / 2f, -bmpw / 2f);
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);

        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(matrix);

        matrixApplied = true;
    }
}
