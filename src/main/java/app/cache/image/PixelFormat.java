package app.cache.image;

/**
 * Pixel formats used by the SDK.
 */
public enum PixelFormat {
    FLOW(5),
    RGBA8888(4),
    RGB565(2),
    PDQ(1);

    /**
     * The number passed in is not stored.
     */
    PixelFormat(int value) {
    }
};
