package app.cache.image;

/**
 * Pixel formats used by the SDK.
 */
public enum PixelFormat {
    FLOW((int)5),
    RGBA8888((int)4),
    RGB565((int)2),
    PDQ((int)1);

    /**
     * The number passed in is not stored.
     */
    PixelFormat(int value) {
    }
};
