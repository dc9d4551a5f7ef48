package app.cache.image;

import java.nio.ByteBuffer;

/**
 * This class supplies the actual image data.
 */
public class ImageBuffer {

    public ByteBuffer buffer; // image data
    public int width; // number of horizontal pixels
    public int height; // number of vertical pixels
    public int bytesPerPixel; // number of Bytes per pixel, e.g. 4 if PixelFormat is RGBA
    /**
     * Pixel (x, y) starts at y * rowStride + x * bytesPerPixel; 100 RGBA pixels without padding
     * give a rowStride of 400.
     */
    public int rowStride; // number of Bytes per row. Usually equal to width * bytesPerPixel with no alignment padding

    public ImageBuffer(ByteBuffer buffer, int widthInPixels, int heightInPixels, int bytesPerPixel, int rowStrideInBytes) {
        this.buffer = buffer;
        this.width = widthInPixels;
        this.height = heightInPixels;
        this.bytesPerPixel = bytesPerPixel;
        this.rowStride = rowStrideInBytes;
    }
}
