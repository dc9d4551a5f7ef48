package org.mtnwrw.pdqimg;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for org.mtnwrw.pdqimg.PDQImage (native PDQ image codec, not served by any registry): an
 * uncompressed semi-planar YUV 4:2:0 image, a luma plane followed by interleaved chroma. For
 * ImageFormat.NV21 the chroma pairs are V,U; for any other format they are U,V.
 */
public class PDQImage {

    /** One plane of the image. */
    public static class Plane {
        private final ByteBuffer buffer;

        Plane(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }
    }

    private final int width;
    private final int height;
    private final int format;
    ByteBuffer data;

    public PDQImage(int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.data = ByteBuffer.allocateDirect(width * height * 3 / 2);
    }

    /** Copies a YUV 4:2:0 android.media.Image; chroma is kept in U,V order. */
    public static PDQImage createFromImage(Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        PDQImage image = new PDQImage(w, h, ImageFormat.YUV_420_888);
        Image.Plane[] planes = img.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                image.data.put(y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride()));
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        for (int row = 0; row < h / 2; row++) {
            for (int col = 0; col < w / 2; col++) {
                image.data.put(u.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride()));
                image.data.put(v.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride()));
            }
        }
        image.data.rewind();
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }

    /** Bytes held by the image; 0 once closed. */
    public int getSize() {
        return data == null ? 0 : data.capacity();
    }

    /** Luma, then the chroma plane as Android's Image gives it: [1] starts at U, [2] at V. */
    public Plane[] getPlanes() {
        ByteBuffer luma = slice(0, width * height);
        ByteBuffer first = slice(width * height, width * height / 2);
        ByteBuffer second = slice(width * height + 1, width * height / 2 - 1);
        return format == ImageFormat.NV21
                ? new Plane[]{new Plane(luma), new Plane(second), new Plane(first)}
                : new Plane[]{new Plane(luma), new Plane(first), new Plane(second)};
    }

    /** Swaps the two values of every chroma pair. */
    public void swapUVChannels(boolean unused) {
        for (int i = width * height; i + 1 < data.capacity(); i += 2) {
            byte a = data.get(i);
            data.put(i, data.get(i + 1));
            data.put(i + 1, a);
        }
    }

    /** The image's bytes as native-order floats, one per byte. */
    public PDQBuffer flowToFloat() {
        ByteBuffer floats = ByteBuffer.allocateDirect(data.capacity() * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < data.capacity(); i++) {
            floats.putFloat(data.get(i));
        }
        floats.flip();
        return PDQBuffer.wrap(floats);
    }

    public void close() {
        data = null;
    }

    private ByteBuffer slice(int offset, int length) {
        ByteBuffer copy = data.duplicate();
        copy.position(offset);
        copy.limit(offset + length);
        return copy.slice();
    }
}
