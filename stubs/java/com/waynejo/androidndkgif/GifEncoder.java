package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for com.waynejo.androidndkgif.GifEncoder (a native GIF encoder that the registry does not
 * serve): the members the app calls. It writes a real looping GIF89a: one 3-3-2 RGB palette, each
 * frame with its delay, image data as uncompressed LZW (a clear code every 254 literals).
 */
public class GifEncoder {

    public enum EncodingType {
        ENCODING_TYPE_SIMPLE_FAST,
        ENCODING_TYPE_FAST
    }

    private OutputStream out;
    private int width;
    private int height;

    public void init(int width, int height, String path, EncodingType encodingType) throws FileNotFoundException {
        this.width = width;
        this.height = height;
        out = new BufferedOutputStream(new FileOutputStream(path));
        try {
            out.write("GIF89a".getBytes("US-ASCII"));
            writeShort(width);
            writeShort(height);
            out.write(0xF7); // global color table of 256 entries, 8 bits per channel
            out.write(0);
            out.write(0);
            for (int i = 0; i < 256; i++) {
                out.write((i >> 5) * 255 / 7);
                out.write(((i >> 2) & 7) * 255 / 7);
                out.write((i & 3) * 255 / 3);
            }
            // NETSCAPE2.0 extension: loop forever
            out.write(new byte[]{0x21, (byte) 0xFF, 0x0B});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            out.write(new byte[]{3, 1, 0, 0, 0});
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /** Adds one frame shown for delayMs; false if it could not be written. */
    public boolean encodeFrame(Bitmap bitmap, int delayMs) {
        if (out == null) {
            return false;
        }
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // graphic control extension with the frame delay in 1/100 s
            int delay = delayMs / 10;
            out.write(new byte[]{0x21, (byte) 0xF9, 4, 0, (byte) delay, (byte) (delay >> 8), 0, 0});
            out.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0);
            out.write(8); // LZW minimum code size
            BlockWriter blocks = new BlockWriter(out);
            int literals = 0;
            blocks.writeCode(256, 9);
            for (int p : pixels) {
                if (literals == 254) {
                    blocks.writeCode(256, 9);
                    literals = 0;
                }
                int index = (((p >> 16) & 0xFF) >> 5) << 5 | (((p >> 8) & 0xFF) >> 5) << 2 | ((p & 0xFF) >> 6);
                blocks.writeCode(index, 9);
                literals++;
            }
            blocks.writeCode(257, 9);
            blocks.finish();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void close() {
        if (out == null) {
            return;
        }
        try {
            out.write(0x3B);
            out.close();
        } catch (IOException ignored) {
        }
        out = null;
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /** Packs codes LSB first into data sub-blocks of up to 255 bytes. */
    private static class BlockWriter {
        final OutputStream out;
        final byte[] block = new byte[255];
        int blockSize;
        int bits;
        int bitCount;

        BlockWriter(OutputStream out) {
            this.out = out;
        }

        void writeCode(int code, int size) throws IOException {
            bits |= code << bitCount;
            bitCount += size;
            while (bitCount >= 8) {
                writeByte(bits & 0xFF);
                bits >>>= 8;
                bitCount -= 8;
            }
        }

        void writeByte(int b) throws IOException {
            block[blockSize++] = (byte) b;
            if (blockSize == 255) {
                flush();
            }
        }

        void flush() throws IOException {
            if (blockSize > 0) {
                out.write(blockSize);
                out.write(block, 0, blockSize);
                blockSize = 0;
            }
        }

        void finish() throws IOException {
            if (bitCount > 0) {
                writeByte(bits & 0xFF);
                bits = 0;
                bitCount = 0;
            }
            flush();
            out.write(0);
        }
    }
}
