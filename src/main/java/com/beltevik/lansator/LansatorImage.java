package com.beltevik.lansator;

import android.graphics.Bitmap;
import android.media.MediaFormat;

/**
 * Class that holds either an android bitmap image, or a native image.
 */
public class LansatorImage {
    private Bitmap mBitmap = null;
    private NativeImage mNativeImage = null;

    /**
     * Constructs an object with a bitmap image.
     * @param bitmap The bitmap to wrap.
     */
    public LansatorImage(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Constructs an object with a native image.
     * @param nativeImage The nativeImage to wrap.
     */
    public LansatorImage(NativeImage nativeImage) {
        mNativeImage = nativeImage;
    }

    /**
     * Returns the bitmap object wrapped by this class.
     * @return The bitmap object.
     */
    public Bitmap bitmapImage() {
        return mBitmap;
    }

    /**
     * Returns a copy. A native image is wrapped again without being copied.
     * @param config The desired config. See android.graphics.Bitmap.Config.
     * @param isMutable IF true, the resulting object will be mutable.
     * @return A copy, or null if this object wraps no image.
     */
    public LansatorImage copy(Bitmap.Config config, boolean isMutable) {
        if (mNativeImage != null) {
            return new LansatorImage(mNativeImage);
        }
        if (mBitmap != null) {
            return new LansatorImage(mBitmap.copy(config, isMutable));
        }
        return null;
    }

    /**
     * Returns the height of the image.
     * @return The height of the image.
     */
    public int getHeight() {
        if (mBitmap != null) {
            return mBitmap.getHeight();
        }
        if (mNativeImage != null) {
            return mNativeImage.mediaFormat().getInteger(MediaFormat.KEY_HEIGHT);
        }
        return 0;
    }

    /**
     * Returns the width of the image.
     * @return The width of the image.
     */
    public int getWidth() {
        if (mBitmap != null) {
            return mBitmap.getWidth();
        }
        if (mNativeImage != null) {
            return mNativeImage.mediaFormat().getInteger(MediaFormat.KEY_WIDTH);
        }
        return 0;
    }

    /**
     * Returns the NativeImage wrapped by the class, or null if the wrapped object is a bitmap.
     * @return The NativeImage.
     */
    public NativeImage nativeImage() {
        return mNativeImage;
    }
}
