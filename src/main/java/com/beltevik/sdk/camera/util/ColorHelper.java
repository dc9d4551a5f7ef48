/*
 * Converts a three-plane YUV camera Image into an NV21 byte array: a full-resolution Y plane
 * followed by interleaved V,U pairs at half resolution. The static initializer tries once to load
 * the native colorhelper library. When the library is available, the native routine fills a buffer
 * sized from the full image. Otherwise a Java path copies only the crop rectangle plane by plane,
 * using each plane's row and pixel stride.
 */
package com.beltevik.sdk.camera.util;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.media.Image;
import android.os.Build;

import java.nio.ByteBuffer;

public class ColorHelper {
    private static native void convertYUV420ImageToNV21(Image image, byte[] nv21);
    /**
     * Stays false if loading throws, which sends every call to the Java path.
     */
    private static boolean nativeAvailable = false;

    static {
        try {
            System.loadLibrary("colorhelper");
            nativeAvailable = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static byte[] toNV21(Image image) {
        byte[] nv21;

        if (nativeAvailable) {

            // Sized from the full image rather than the crop rectangle, so a 640x480 image gives
            // 460800 bytes.
            final byte[] knv21 = new byte[image.getWidth() * image.getHeight() * 3 / 2];
            ColorHelper.convertYUV420ImageToNV21(image, knv21);
            return knv21;

        }

        else {

            final Rect crop = image.getCropRect();
            final int width = crop.width();
            final int height = crop.height();

            // Y takes width*height bytes and the V,U pairs add half that again. A 4x2 crop gives 8
            // + 4 = 12 bytes.
            nv21 = new byte[width * height * 3/2];

            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer yBuffer = planes[0].getBuffer();
            // Rewinding puts the position back at 0 whatever earlier reads left behind.
            yBuffer.rewind();
            final int yRowStride = planes[0].getRowStride();
            for (int row = 0; row < height; row++) {
                // Each row starts at its own stride offset, because the row stride can exceed the
                // width.
                yBuffer.position((crop.top + row) * yRowStride + crop.left);
                yBuffer.get(nv21, row * width, width);
            }

            final ByteBuffer uBuffer = planes[1].getBuffer();
            uBuffer.rewind();

            // Copying each whole chroma buffer lets the loop index it with absolute offsets.
            byte[] uBytes = new byte[uBuffer.remaining()];
            uBuffer.get(uBytes, 0, uBuffer.remaining());

            final ByteBuffer vBuffer = planes[2].getBuffer();
            vBuffer.rewind();

            byte[] vBytes = new byte[vBuffer.remaining()];
            vBuffer.get(vBytes, 0, vBuffer.remaining());

            // Interleave V and U samples after the Y plane, stepping by the chroma pixel stride.
            final int uPixelStride = planes[1].getPixelStride();

            int vysIndex = 0;
            int vuInterleavedIndex = 0;
            // NV21 needs V before U in each pair. Each chroma plane is indexed with its own row
            // and pixel stride.
            final int vPixelStride = planes[2].getPixelStride();
            final int uRowStride = planes[1].getRowStride();
            final int vRowStride = planes[2].getRowStride();
            for (int row = 0; row < height / 2; row++) {
                for (int col = 0; col < width / 2; col++) {
                    // Chroma coordinates are half the luma ones, so crop.top 10 at row 3 reads
                    // chroma row 8.
                    final int cy = crop.top / 2 + row;
                    final int cx = crop.left / 2 + col;
                    nv21[width * height + vuInterleavedIndex] = vBytes[cy * vRowStride + cx * vPixelStride];
                    nv21[width * height + vuInterleavedIndex + 1] = uBytes[cy * uRowStride + cx * uPixelStride];
                    vuInterleavedIndex = vuInterleavedIndex + 2;
                }
            }
        }

        return nv21;
    }
}
