/*
 * Holds up to two frames as LansatorImages, each with an alpha weight, an affine transform and a
 * frame index, describing a blend between the two frames. flattenToBitmap composites the
 * bitmap-backed frames into one bitmap and keeps a cached overlay for reuse. uploadToPending
 * passes the same frames, transforms and blend weight to a TweeningRenderer as pending state. copy
 * duplicates the images through LansatorImage.copy, while copyWithoutImages copies only the
 * weights, transforms and indices.
 */
package com.beltevik.lansator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

/**
 * This class is primarily here for bookkeeping purposes.
 *
 */
public class LansatorImageBundle {
    /**
     * Turns on the log lines in uploadToPending.
     */
    private static boolean DEBUG_PRINTOUTS = false;

    //////////////////////////////////////////////////////////////////
    /// Data elements
    LansatorImage image0, image1;
    /**
     * Created once, sized from image0, and reused by every later flatten. The bitmap returned for
     * a two-image blend is this shared object, so the next flatten draws over it.
     */
    Bitmap bmOverlay;

    /**
     * In flattenToBitmap an alpha of 0 leaves that image out entirely, and alpha1 sets the opacity
     * of the final blend pass.
     */
    float alpha0, alpha1;
    CGHelpers.CGAffineTransform trans0, trans1;
    /**
     * -1 marks a slot with no frame.
     */
    int idx0, idx1;

    /**
     * Creates an empty bundle whose weights are 0, transforms are identity and indices are -1.
     */
    LansatorImageBundle() {
        image0 = null;
        image1 = null;
        bmOverlay = null;
        alpha0 = alpha1 = 0;
        trans0 = CGHelpers.CGAffineTransformIdentity();
        trans1 = CGHelpers.CGAffineTransformIdentity();
        idx0 = idx1 = -1;
    }

    /**
     * The single image gets full weight, and the second slot stays empty.
     */
    public LansatorImageBundle(LansatorImage image, int idx) {
        image0 = image;
        image1 = null;
        bmOverlay = null;
        alpha0 = 1;
        alpha1 = 0;
        trans0 = CGHelpers.CGAffineTransformIdentity();
        trans1 = CGHelpers.CGAffineTransformIdentity();
        idx0 = idx;
        idx1 = -1;
    }

    /**
     * Bitmap-backed images are copied with their own config and made mutable. Native images are
     * passed a null config, which LansatorImage.copy ignores. The overlay is not copied, so the
     * copy creates its own overlay when it is first flattened.
     */
    LansatorImageBundle copy() {
        LansatorImageBundle ret = copyWithoutImages();

        if (image0 != null) {
            ret.image0 = image0.copy(image0.bitmapImage() != null ? image0.bitmapImage().getConfig() : null, true);
        }

        if (image1 != null) {
            ret.image1 = image1.copy(image1.bitmapImage() != null ? image1.bitmapImage().getConfig() : null, true);
        }

        return ret;
    }

    /**
     * Copies the transform fields into the new bundle's own identity transforms, so the two
     * bundles never share a transform object. A null source transform leaves the identity in
     * place.
     */
    LansatorImageBundle copyWithoutImages() {
        LansatorImageBundle ret = new LansatorImageBundle();
        ret.image0 = null;
        ret.image1 = null;
        ret.alpha0 = alpha0;
        ret.alpha1 = alpha1;

        if (trans0 != null) {
            ret.trans0.a = trans0.a;
            ret.trans0.b = trans0.b;
            ret.trans0.c = trans0.c;
            ret.trans0.d = trans0.d;
            ret.trans0.tx = trans0.tx;
            ret.trans0.ty = trans0.ty;
        }

        if (trans1 != null) {
            ret.trans1.a = trans1.a;
            ret.trans1.b = trans1.b;
            ret.trans1.c = trans1.c;
            ret.trans1.d = trans1.d;
            ret.trans1.tx = trans1.tx;
            ret.trans1.ty = trans1.ty;
        }

        ret.idx0 = idx0;
        ret.idx1 = idx1;

        return ret;
    }

    /**
     * Flattens the image bundle into a single bitmap.
     * @return A flattened bitmap image.
     */
    Bitmap flattenToBitmap() {
        Matrix matrix0 = null, matrix1 = null;

        CGRect bounds1 = new CGRect();
        CGRect bounds2 = new CGRect();

        Bitmap bitmap1 = null;
        Bitmap bitmap2 = null;

        // Only bitmap-backed images with a non-zero weight take part, and native images are never
        // drawn here.
        boolean use1 = image0 != null && image0.bitmapImage() != null && alpha0 != 0;
        boolean use2 = image1 != null && image1.bitmapImage() != null && alpha1 != 0;

        if (!(use1 || use2)) {
            return null;
        }

        // With a single usable image, that image's own bitmap is returned without a copy, and its
        // alpha is ignored.
        if (use1 && !use2) {
            return image0.bitmapImage();
        }

        if (use2 && !use1) {
            return image1.bitmapImage();
        }

        // The early returns above leave only the case where both images are usable, so use3 is
        // always true from here on.
        boolean use3 = use1 && use2;

        if (use3) {
            // Create the overlay only if needed
            if (bmOverlay == null) {
                if (image0 != null)
                    bmOverlay = Bitmap.createBitmap(image0.getWidth(), image0.getHeight(), image0.bitmapImage().getConfig());
                else
                    bmOverlay = Bitmap.createBitmap(image1.getWidth(), image1.getHeight(), image1.bitmapImage().getConfig());
            }
        }

        if (use1) {
            bitmap1 = image0.bitmapImage();
            bounds1.origin = new CGPoint(0, 0);
            bounds1.size = new CGSize(image0.getWidth(), image0.getHeight());
            // An identity transform needs no matrix, and a null matrix makes the draw calls below
            // use a plain offset of 0,0.
            if (!CGHelpers.CGAffineTransformIsIdentity(trans0)) {
                matrix0 = new Matrix();
                float[] androidMatrix1 = new float[9];
                CGHelpers.CATransform3DToAndroidMatrix(CGHelpers.CATransform3DMakeAffineTransform(trans0),
                        androidMatrix1, bounds1.size);
                matrix0.setValues(androidMatrix1);
                // The translations make the transform act about the image centre. For a 640x480
                // image, points are shifted by (-320,-240), transformed, then shifted back by
                // (320,240), so a pure rotation pivots on (320,240).
                matrix0.preTranslate(-(float) bounds1.size.width / 2, -(float) bounds1.size.height / 2);
                matrix0.postTranslate((float) bounds1.size.width / 2, (float) bounds1.size.height / 2);
            }
        }

        if (use2) {
            bitmap2 = image1.bitmapImage();
            bounds2.origin = new CGPoint(0, 0);
            bounds2.size = new CGSize(image1.getWidth(), image1.getHeight());
            if (!CGHelpers.CGAffineTransformIsIdentity(trans1)) {
                matrix1 = new Matrix();
                float[] androidMatrix2 = new float[9];
                CGHelpers.CATransform3DToAndroidMatrix(CGHelpers.CATransform3DMakeAffineTransform(trans1),
                        androidMatrix2, bounds2.size);
                matrix1.setValues(androidMatrix2);
                matrix1.preTranslate(-(float) bounds2.size.width / 2, -(float) bounds2.size.height / 2);
                matrix1.postTranslate((float) bounds2.size.width / 2, (float) bounds2.size.height / 2);
            }
        }

        if (bitmap1 != null && bitmap2 == null) {
            return bitmap1;
        }

        if (bitmap2 != null && bitmap1 == null) {
            return bitmap2;
        }

        if (image0 == null) {
            return null;
        }

        // If we don't have an overlay image, make one.
        if (bmOverlay == null) {
            bmOverlay = Bitmap.createBitmap(image0.getWidth(), image0.getHeight(), image0.bitmapImage().getConfig());
        }

        Canvas cvs = new Canvas(bmOverlay);

        android.graphics.Paint paint0 = new android.graphics.Paint();
        paint0.setAlpha(255);
        android.graphics.Paint paint1 = new android.graphics.Paint();
        paint1.setAlpha(255);
        android.graphics.Paint paint2 = new android.graphics.Paint();

        // The float weight becomes a paint alpha in the range 0 to 255; an alpha1 of 0.5 gives
        // round(127.5) = 128.
        int alphaInt = (int) Math.round(255.0 * alpha1);
        paint2.setAlpha(alphaInt);

        android.graphics.PorterDuff.Mode duffMode = android.graphics.PorterDuff.Mode.SRC_OVER;
        android.graphics.PorterDuffXfermode mode = new android.graphics.PorterDuffXfermode(duffMode);
        paint2.setXfermode(mode);

        // Drawing order: image1 opaque, then image0 opaque over it, then image1 again at alpha1
        // with SRC_OVER. Where image0 covers the canvas the result is about (1 - alpha1)·image0 +
        // alpha1·image1, and elsewhere image1 shows alone.
        if (matrix1 == null)
            cvs.drawBitmap(bitmap2, 0, 0, paint0);
        else
            cvs.drawBitmap(bitmap2, matrix1, paint0);

        if (matrix0 == null)
            cvs.drawBitmap(bitmap1, 0, 0, paint1);
        else
            cvs.drawBitmap(bitmap1, matrix0, paint1);

        if (matrix1 == null)
            cvs.drawBitmap(bitmap2, 0, 0, paint2);
        else
            cvs.drawBitmap(bitmap2, matrix1, paint2);

        cvs.clipRect(0, 0, image0.getWidth(), image0.getHeight());
        return bmOverlay;
    }

    /**
     * Returns the first image from this bundle. Will be null if the bundle is empty.
     * @return The image.
     */
    public LansatorImage getImage0() {
        return image0;
    }

    /**
     * Returns the second image from this bundle. Will be null if the bundle only contains one image.
     * @return The image, or null.
     */
    public LansatorImage getImage1() {
        return image1;
    }

    /**
     * Convenience method to get the size of the images.
     * @return Size of the images.
     */
    public CGSize imageSize() {
        // image0 must be set, since its size is read without a null check.
        return new CGSize(image0.getWidth(), image0.getHeight());
    }

    /**
     * Uploads the bundle into the rendera, ready for use.
     * @param renderer The renderer to upload to.
     * @param rotation Desired rotation of the images.
     */
    public void uploadToPending(TweeningRenderer renderer, String rotation) {
        if (DEBUG_PRINTOUTS)
            Log.i("uploadTo", "Uploading with alpha: " + alpha0 + ", image0: " + idx0 + ", image1: " + idx1);
        // An empty bundle is only logged, and the renderer still receives the alpha below.
        if (image0 == null && image1 == null) {
            if (DEBUG_PRINTOUTS)
                Log.e("uploadTo", "No image set");
        }

        // Tell the renderer the weight of the tween, which is
        // thought of as the weight of texture 2 (images[1])
        renderer.setAlphaPending(1 - alpha0);

        // The renderer's tween weight is 1 - alpha0, so an alpha0 of 0.25 gives a weight of 0.75
        // toward image1. A bundle with only image1 set uploads no image.
        if (image0 != null) {
            if (image1 != null) {
                renderer.setSourceAndTargetImagePending(image0, idx0, image1, idx1, rotation);
                renderer.setSourceTransformationPending(trans0);
                renderer.setTargetTransformationPending(trans1);
            } else {
                renderer.setSourceImagePending(image0, idx0, rotation);
                renderer.setSourceTransformationPending(trans0);
            }
        }
    }
}
