package org.mtnwrw.pdqimg;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Stand-in for org.mtnwrw.pdqimg.CompressionService (native PDQ image codec, not served by any
 * registry). "Compressing" keeps the image bytes: the stream is the header DecompressionService
 * reads followed by the luma and chroma planes without their row padding.
 */
public class CompressionService {

    public enum quality {
        QUALITY_LOW,
        QUALITY_MEDIUM,
        QUALITY_HIGH
    }

    private static int threads;

    public static void initialize(int threadCount) {
        threads = threadCount;
    }

    /**
     * Writes the semi-planar YUV 4:2:0 frame of a MediaCodec buffer (size, stride and slice height
     * from format) into target, which ends up flipped over the stream. False if it does not fit.
     */
    public static boolean compressMediaCodecBuffer(ByteBuffer input, MediaFormat format, quality q, PDQBuffer target)
            throws PDQBuffer.PDQBufferError {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int stride = format.containsKey(MediaFormat.KEY_STRIDE) ? format.getInteger(MediaFormat.KEY_STRIDE) : width;
        int sliceHeight = format.containsKey(MediaFormat.KEY_SLICE_HEIGHT)
                ? format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : height;
        int payload = width * height * 3 / 2;
        ByteBuffer out = target.getBuffer();
        if (out.capacity() < DecompressionService.HEADER_SIZE + payload
                || input.capacity() < stride * sliceHeight + stride * (height / 2 - 1) + width) {
            return false;
        }
        out.clear();
        DecompressionService.writeHeader(out, width, height, android.graphics.ImageFormat.YUV_420_888,
                DecompressionService.HEADER_SIZE + payload);
        for (int row = 0; row < height; row++) {
            copy(input, row * stride, width, out);
        }
        for (int row = 0; row < height / 2; row++) {
            copy(input, stride * sliceHeight + row * stride, width, out);
        }
        out.flip();
        return true;
    }

    private static void copy(ByteBuffer from, int offset, int length, ByteBuffer to) {
        ByteBuffer part = from.duplicate();
        part.position(offset);
        part.limit(offset + length);
        to.put(part);
    }
}
