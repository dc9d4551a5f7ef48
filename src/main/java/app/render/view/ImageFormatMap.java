package app.render.view;

import app.cache.image.CacheableImage;

// Maps each pixel format to its case index in a switch on the format.
public abstract class ImageFormatMap {
    public static final int[] PIXEL_FORMAT_CASES = new int[CacheableImage.ImageFormat.values().length];

    static {
        // Formats not assigned here keep 0. Catching NoSuchFieldError lets class initialization
        // survive a constant missing at runtime.
        try {
            PIXEL_FORMAT_CASES[CacheableImage.ImageFormat.YUV.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PIXEL_FORMAT_CASES[CacheableImage.ImageFormat.RGBA.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
