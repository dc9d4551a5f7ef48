package com.beltevik.sdk.camerax.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.beltevik.sdk.common.ext.LansatorCameraFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A copy of one camera frame (NV21) taken when it is built, so the frame itself can be released
 * before the copy is turned into a bitmap or a JPEG file.
 */
public class SnapShot {

    private final byte[] nv21;
    private final int width;
    private final int height;
    /** Clockwise degrees that turn the sensor image upright. */
    private final int rotation;
    private final boolean mirror;

    public SnapShot(LansatorCameraFrame frame) {
        width = frame.getWidth();
        height = frame.getHeight();
        ByteBuffer image = frame.getCameraImage().duplicate();
        image.rewind();
        nv21 = new byte[Math.min(image.remaining(), width * height * 3 / 2)];
        image.get(nv21);
        Integer sensorOrientation = frame.getCameraSensorOrientation();
        rotation = sensorOrientation != null ? sensorOrientation : 0;
        mirror = !frame.isBackcamera();
    }

    private byte[] toJpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 90, out);
        return out.toByteArray();
    }

    /** The frame as an upright bitmap (turned by the sensor orientation, mirrored for the front camera). */
    public Bitmap toRotatedBitmap() {
        byte[] jpeg = toJpeg();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (rotation == 0 && !mirror) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /** Writes the upright frame as a JPEG; false when the file can't be written. */
    public boolean toJpegFile(File file) {
        Bitmap bitmap = toRotatedBitmap();
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }
}
