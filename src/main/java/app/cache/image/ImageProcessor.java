package app.cache.image;

/**
 * An ImageProcessor is a callback to requests that wish to further process the image buffer retrieved from the cache.
 */
public interface ImageProcessor {

    /***
     *
     * @param format
     * @return true if the requested input format is accepted
     */
    boolean accepts(int format);

    /**
     * Processes the given image buffer.
     *
     * @param buffer the image buffer
     * @param file   the file the buffer belongs to
     * @throws Exception may be thrown if the listener wants to reflect any issues during the handling of the data
     */
    void process(ImageBuffer buffer, CacheFile file) throws Exception;
}
