package com.beltevik.sdk.common.ext;

import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Size;

import com.beltevik.sdk.ar.impl.ARAndroidImageSource;
import com.beltevik.sdk.ar.impl.ReferenceCounted;

import java.nio.ByteBuffer;

import app.lansator.core.LansatorFramePool;

/**
 * One camera frame of the capture: a copy of the camera image (YUV, NV21 layout) with its native
 * image source and the camera data it was taken with. Frames come from {@link LansatorFramePool}
 * and go back to it when the last reference is released.
 */
public class LansatorCameraFrame extends ReferenceCounted.Default {

    private ARAndroidImageSource nativeImage;
    private ByteBuffer cameraImage;
    private long timestamp;
    private int width;
    private int height;
    private int imageType;
    private String cameraId;
    private Integer cameraSensorOrientation;
    private boolean backcamera;
    private int orientation;
    private double exposure;
    private int iso;

    /** Bytes one frame of w x h holds: the YUV copy plus the RGBA image derived from it. */
    public static long getEstimatedSize(int w, int h) {
        return (long) w * h * 3 / 2 + (long) w * h * 4;
    }

    /** Copies the YUV_420_888 image (the caller closes it) and sets up the native image source. */
    public synchronized void setImage(long timestamp, Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        ByteBuffer buffer = buffer(w, h);
        Image.Plane[] planes = image.getPlanes();
        copyPlane(planes[0], w, h, buffer, 0, 1);
        if (planes.length > 2) {
            // NV21: V and U interleaved after the Y plane
            copyPlane(planes[2], w / 2, h / 2, buffer, w * h, 2);
            copyPlane(planes[1], w / 2, h / 2, buffer, w * h + 1, 2);
        }
        setImage(timestamp, buffer, w, h);
    }

    /** Sets an NV21 image of w x h. */
    public synchronized void setImage(long timestamp, ByteBuffer data, int w, int h) {
        if (nativeImage != null) {
            nativeImage.delete();
        }
        if (data != cameraImage) {
            ByteBuffer buffer = buffer(w, h);
            data.rewind();
            buffer.put(data);
            data.rewind();
        }
        cameraImage.rewind();
        this.timestamp = timestamp;
        this.width = w;
        this.height = h;
        this.imageType = ImageFormat.YUV_420_888;
        nativeImage = new ARAndroidImageSource(this, timestamp, ImageFormat.NV21, false, w, h, w,
                cameraImage, 0, 0, w, h);
    }

    private ByteBuffer buffer(int w, int h) {
        int size = w * h * 3 / 2;
        if (cameraImage == null || cameraImage.capacity() < size) {
            cameraImage = ByteBuffer.allocateDirect(size);
        }
        cameraImage.clear();
        cameraImage.limit(size);
        return cameraImage;
    }

    private static void copyPlane(Image.Plane plane, int w, int h, ByteBuffer out, int offset, int step) {
        ByteBuffer src = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int at = y * rowStride + x * pixelStride;
                if (at < src.limit()) {
                    out.put(offset + (y * w + x) * step, src.get(at));
                }
            }
        }
    }

    /** The last reference is gone: the native image is freed and the frame goes back to the pool. */
    @Override
    public void notifyAllReferencesReleased() {
        synchronized (this) {
            if (nativeImage != null) {
                nativeImage.delete();
                nativeImage = null;
            }
        }
        LansatorFramePool.getInstance().releaseFrame(this);
    }

    /** Frees the frame's native image and buffer (the pool drops the frame). */
    public synchronized void recycleInternal() {
        if (nativeImage != null) {
            nativeImage.delete();
            nativeImage = null;
        }
        cameraImage = null;
    }

    public ARAndroidImageSource getNativeImage() { return nativeImage; }

    public boolean hasImage() { return nativeImage != null; }

    public ByteBuffer getCameraImage() { return cameraImage; }

    /** A copy of the YUV image, into reuse when it is big enough, else into a new buffer. */
    public synchronized ByteBuffer cloneYuv(ByteBuffer reuse) {
        ByteBuffer source = cameraImage.duplicate();
        source.rewind();
        ByteBuffer copy = reuse != null && reuse.capacity() >= source.remaining() ? reuse : ByteBuffer.allocateDirect(source.remaining());
        copy.clear();
        copy.put(source);
        copy.flip();
        return copy;
    }

    public int getImageType() { return imageType; }

    public int getTexture(int w, int h) { return nativeImage.getTexture(new Size(w, h), 0); }

    public long getTimestamp() { return timestamp; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public double getRollingShutterSkew() { return nativeImage.getRollingShutterSkew(); }

    public double getHorizontalFieldOfView() { return nativeImage.getHorizontalFieldOfView(); }

    public double getExposure() { return exposure; }

    public void setExposure(double exposure) {
        this.exposure = exposure;
        if (nativeImage != null) nativeImage.setExposure(exposure);
    }

    public int getIso() { return iso; }

    public void setIso(int iso) { this.iso = iso; }

    public String getCameraId() { return cameraId; }

    public void setCameraId(String cameraId) { this.cameraId = cameraId; }

    public Integer getCameraSensorOrientation() { return cameraSensorOrientation; }

    public void setCameraSensorOrientation(Integer orientation) { this.cameraSensorOrientation = orientation; }

    public boolean isBackcamera() { return backcamera; }

    public void setBackcamera(boolean backcamera) { this.backcamera = backcamera; }

    public int getOrientation() { return orientation; }

    public void setOrientation(int orientation) { this.orientation = orientation; }
}
