package app.cache.image;

/***
 * Loads images into instances of CacheableImage.
 */
public interface ImageLoader<T, I extends CacheableImage> {

    /***
     *
     * Returns true if the PixelFormat is supported by this ImageLoader.
     */
    public boolean supportsFormat(int pixelFormat);

    /***
     *
     * Loads the given CacheFile at the given dimensions into an instance of CacheableImage.
     */
    public CacheableImage load(CacheFile imageFile, I reusable, T imageType, int width, int height);

    /***
     *
     * Returns the dimensions of the given CacheFile.
     */
    int[] getDimensions(CacheFile imageFile);
}
