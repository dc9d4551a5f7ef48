package org.mtnwrw.pdqimg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for org.mtnwrw.pdqimg.DecompressionService (native PDQ image codec, not served by any
 * registry): reads the streams CompressionService writes, a 64-byte header ("PDQ0", width, height,
 * image type, stream size incl. header; little-endian ints) followed by the image bytes.
 */
public class DecompressionService {

    static final int HEADER_SIZE = 64;
    private static final int MAGIC = 0x30514450; // "PDQ0"

    public static class ImageInformation {
        public int Width;
        public int Height;
        public int ImageType;
        public int StreamSize;
    }

    /** The header's values; throws IllegalArgumentException if header is not a PDQ header. */
    public static ImageInformation getImageInformation(byte[] header) {
        ByteBuffer in = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        if (header.length < HEADER_SIZE || in.getInt() != MAGIC) {
            throw new IllegalArgumentException("Not a PDQ stream");
        }
        ImageInformation info = new ImageInformation();
        info.Width = in.getInt();
        info.Height = in.getInt();
        info.ImageType = in.getInt();
        info.StreamSize = in.getInt();
        return info;
    }

    /** Fills image (of the stream's size) with the stream's bytes; false if they don't match. */
    public static boolean decompressImage(ByteBuffer stream, PDQImage image) {
        byte[] header = new byte[HEADER_SIZE];
        ByteBuffer in = stream.duplicate();
        in.get(header);
        ImageInformation info = getImageInformation(header);
        if (info.Width != image.getWidth() || info.Height != image.getHeight()
                || info.StreamSize - HEADER_SIZE != image.getSize()) {
            return false;
        }
        in.limit(in.position() + image.getSize());
        image.data.clear();
        image.data.put(in);
        image.data.rewind();
        return true;
    }

    static void writeHeader(ByteBuffer out, int width, int height, int type, int streamSize) {
        ByteOrder order = out.order();
        out.order(ByteOrder.LITTLE_ENDIAN);
        int start = out.position();
        out.putInt(MAGIC).putInt(width).putInt(height).putInt(type).putInt(streamSize);
        out.position(start + HEADER_SIZE);
        out.order(order);
    }
}
