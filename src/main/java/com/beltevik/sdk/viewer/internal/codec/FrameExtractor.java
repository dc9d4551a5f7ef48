package com.beltevik.sdk.viewer.internal.codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.cache.image.CacheFile;
import app.cache.image.CacheableImage;
import app.util.AppUtils;

import com.beltevik.sdk.core.codec.jpeg.BitmapLansatorImage;
import com.beltevik.sdk.viewer.codec.pdq.PDQLansatorImage;

import org.mtnwrw.pdqimg.DecompressionService;
import org.mtnwrw.pdqimg.PDQImage;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes one cached frame file: a PDQ stream into a PDQLansatorImage, anything else (JPEG) into a
 * BitmapLansatorImage. Null when the file can't be read or decoded.
 */
public class FrameExtractor {

    /** The largest frame size the caller wants. */
    public enum SizeHint {
        HINT_1080P
    }

    /** Width and height of the frame the file holds ({0, 0} when it can't be decoded). */
    public int[] frameSize(CacheFile file) {
        CacheableImage image = extractFrame(file, SizeHint.HINT_1080P);
        if (image == null) return new int[]{0, 0};
        int[] size = {image.getWidth(), image.getHeight()};
        // Only the size is wanted, so the decoded image is freed here.
        image.close();
        return size;
    }

    public CacheableImage extractFrame(CacheFile file, SizeHint hint) {
        byte[] bytes;
        FileInputStream in = null;
        try {
            in = file.openInput();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            bytes = out.toByteArray();
        } catch (IOException e) {
            AppUtils.logError("FrameExtractor", "Can't read " + file.path + ": " + e.getMessage());
            return null;
        } finally {
            file.releaseInput(in);
        }

        if (bytes.length >= 64 && bytes[0] == 'P' && bytes[1] == 'D' && bytes[2] == 'Q') {
            DecompressionService.ImageInformation info = DecompressionService.getImageInformation(bytes);
            PDQImage image = new PDQImage(info.Width, info.Height, info.ImageType);
            if (DecompressionService.decompressImage(ByteBuffer.wrap(bytes), image)) {
                return new PDQLansatorImage(image);
            }
            image.close();
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bitmap == null ? null : new BitmapLansatorImage(bitmap);
    }
}
