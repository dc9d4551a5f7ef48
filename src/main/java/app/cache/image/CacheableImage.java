package app.cache.image;

public interface CacheableImage<INPUT, OUTPUT> {
    /**
     * Bytes; ImageCache and ImageLruCache divide by 1024 to get kB.
     */
    int getSize(); // returns the size in Bytes
    void close(); // called when this object is to be destroyed
    CacheableImage<INPUT, OUTPUT> asReusable(); // returns a suitable cached image object that can be reused

    /**
     * A false result makes the cache drop the entry instead of reusing it.
     */
    boolean isValid(); // returns true if this object is in a valid state ready to be reusable. Otherwise it's in a weird state and not suitable for reuse.

    void setInUse(boolean isInUse);

    boolean fitsSize(int widthInPixelsRequested, int heightInPixelsRequested, PixelFormat pixelFormatRequested); // returns true if the size is suitable for this object

    boolean supportsType(Class imageType); // returns true if the caller's type is supported by this object and can be written to

    /**
     * Compared with System.currentTimeMillis; reusable images unused for 60 s or more are evicted.
     */
    long getLastUsed(); // returns a timestamp of when this object was last used. Typically System.currentTimeMillis();

    CacheableImage<INPUT, OUTPUT> retain();

    enum ImageFormat {
        RGBA, // 8 bit per channel with Alpha
        YUV, // referenced by a YUV data buffer
        FLOW // referenced by a FlowLansatorImage
    }

    int getWidth(); // number of horizontal pixels if known or 0
    int getHeight(); // number of vertical pixels if known or 0

    public ImageFormat getFormat(); // the internally used format
}
