package org.mtnwrw.pdqimg;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Stand-in for org.mtnwrw.pdqimg.ConversionService (native PDQ image codec, not served by any
 * registry): turns a PDQImage's YUV 4:2:0 bytes (chroma read in U,V order) into ARGB pixels
 * (BT.601 full range). The two flags of the library's calls are not used.
 */
public class ConversionService {

    public static Bitmap convertPDQImageToBitmap(PDQImage image, boolean flagA, boolean flagB) {
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        convertPDQImageToBitmap(image, bitmap, flagA, flagB);
        return bitmap;
    }

    public static void convertPDQImageToBitmap(PDQImage image, Bitmap target, boolean flagA, boolean flagB) {
        int w = image.getWidth();
        int h = image.getHeight();
        ByteBuffer data = image.data;
        int[] pixels = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int y = data.get(row * w + col) & 0xFF;
                int c = w * h + (row / 2) * w + (col / 2) * 2;
                int u = (data.get(c) & 0xFF) - 128;
                int v = (data.get(c + 1) & 0xFF) - 128;
                int r = clamp(y + 1.402f * v);
                int g = clamp(y - 0.344f * u - 0.714f * v);
                int b = clamp(y + 1.772f * u);
                pixels[row * w + col] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        target.setPixels(pixels, 0, w, 0, 0, Math.min(w, target.getWidth()), Math.min(h, target.getHeight()));
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
