package com.beltevik.sdk.camerax.internal.plugins.picture;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.StringUtil;

import com.beltevik.sdk.camerax.camera.CameraInfo;
import com.beltevik.sdk.camerax.camera.CameraInfoKt;
import com.beltevik.sdk.camerax.camera.ImageResolution;

import app.util.AppUtils;

import java.nio.ByteBuffer;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.functions.Function2;

/**
 * Capture plugin for taking photos.
 */
public final class PictureCapture {

    /**
     * Default resolution requested for the ImageCapture.
     */
    public static final ImageResolution DEFAULT_RESOLUTION =
        ImageResolution.TARGET_2560x1440;

    @NonNull
    public final Function2<byte[], Long, Unit> frameCallback;

    @NonNull
    public ImageResolution resolution;

    @NonNull
    public final HandlerThread handlerThread;

    @NonNull
    public final Handler handler;

    @Nullable
    public ImageReader imageReader;

    @Nullable
    public Surface surface;

    /**
     * Constructs a new instance of {@link PictureCapture} class.
     *
     * @param frameCallback Callback to invoke whenever a frame is available from the imager.
     */
    public PictureCapture(final Function2<? super byte[], ? super Long, Unit> frameCallback) {
        // Create a separate thread for receiving Image callbacks.
        handlerThread = new HandlerThread("ImageCaptureReaderThread");
        // The thread must be started before getLooper, or no looper exists to build the Handler
        // on.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // Unchecked cast that narrows the wildcard parameter types to byte[] and Long.
        this.frameCallback = (Function2<byte[], Long, Unit>) frameCallback;
        this.resolution = DEFAULT_RESOLUTION;
    }

    private final void processImage(final ImageReader imageReader) {
        if (imageReader == null) return;

        final Image image;

        try {
            // With maxImages of 1, acquiring while the previous image is still open throws
            // IllegalStateException. That frame is skipped with a warning.
            image = imageReader.acquireLatestImage();
        } catch (IllegalStateException e) {
            AppUtils.logWarning("PictureCapture", "Too many images acquired");
            return;
        } catch (Exception e) {
            AppUtils.logException("PictureCapture", "Some unexpected issue occurred, skip this frame", e);
            return;
        }

        // Null means no new image is queued. Nothing is delivered.
        if (image == null) return;

        // Close the image afterwards; a failure while closing is attached to the original error.
        try {
            final long timestamp = image.getTimestamp();
            final byte[] jpeg = extractJpeg(image);
            frameCallback.invoke(jpeg, timestamp);
        } catch (Throwable e) {
            // The image is closed on the failure path before rethrowing, so the single reader slot
            // is freed either way.
            AutoCloseableKt.closeFinally(image, e);
            throw e;
        }
        // The success path closes the image only after the callback returns, so the callback must
        // not keep the Image.
        AutoCloseableKt.closeFinally(image, null);
    }

    public static final void dispatchImage(final PictureCapture capture,
                                           final ImageReader imageReader) {
        capture.processImage(imageReader);
    }

    @Nullable
    private final byte[] extractJpeg(final Image image) {
        // Check image format
        byte[] byteArray = null;
        // For a non-JPEG format the callback still runs, with a null array.
        if (image.getFormat() == ImageFormat.JPEG) {
            byteArray = readPlaneBytes(image);
        } else {
            Log.w("PictureCapture", StringUtil.newBuilder("Unrecognized image format: ")
                .append(image.getFormat()).toString());
        }

        return byteArray;
    }

    @NonNull
    private final byte[] readPlaneBytes(final Image image) {
        // JPEG images carry their bytes in a single plane.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        // The array is sized by the buffer's capacity, not by its remaining bytes.
        byte[] bytes = new byte[buffer.capacity()];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Returns the Surface of an ImageReader sized to the closest supported resolution,
     * reusing the current reader when its size already matches.
     *
     * @param cameraInfo CameraInfo corresponding to the camera that ImageCapture is bound to.
     * @return The Surface that ImageCapture uses internally.
     * @throws IllegalStateException if no matching resolution is found.
     */
    @NonNull
    public final Surface createSurface(final CameraInfo cameraInfo) {
        final Pair<Size, ImageResolution> data =
            CameraInfoKt.findClosest(cameraInfo, this.resolution);
        // findClosest returning null means the camera offers no usable size.
        if (data == null) throw new IllegalStateException("Provided resolution is illegal");

        final Size imageCaptureSize = data.component1();
        // The stored resolution becomes the matched one, even when the existing reader is reused.
        this.resolution = data.component2();

        final ImageReader currentImageReader = this.imageReader;
        // A reader of the same size is reused. One of a different size is closed before a new one
        // replaces it.
        if (currentImageReader != null) {
            if (currentImageReader.getWidth() != imageCaptureSize.getWidth()
                || currentImageReader.getHeight() != imageCaptureSize.getHeight()) {
                currentImageReader.close();
            } else {
                return currentImageReader.getSurface();
            }
        }

        final ImageReader newImageReader = ImageReader.newInstance(
            imageCaptureSize.getWidth(),
            imageCaptureSize.getHeight(),
            ImageFormat.JPEG,
            /*maxImages*/ 1
        );
        // Image callbacks run on the dedicated handler thread, not the caller's thread.
        newImageReader.setOnImageAvailableListener(new PictureImageListener(this), handler);
        imageReader = newImageReader;

        surface = newImageReader.getSurface();
        return newImageReader.getSurface();
    }

    /**
     * Destroy the given {@link PictureCapture}.
     *
     * <p>The {@link ImageReader} will be closed.
     */
    public final void release() {
        // Any exception is logged and swallowed, so fields after the failing step may stay set.
        try {
            final ImageReader imageReader = this.imageReader;
            if (imageReader != null) {
                imageReader.close();
            }
            this.imageReader = null;
            surface = null;
            // quitSafely lets already queued image callbacks finish before the looper stops.
            handlerThread.quitSafely();
        } catch (Exception e) {
            AppUtils.logError("PictureCapture", "Issue while destroying the ImageCapture");
        }
    }

    // setters
    /** Sets the ImageCapture resolution. */
    public final void setResolution(ImageResolution resolution) {
        this.resolution = resolution;
    }

    // getters
    /** Retrieves the ImageCapture resolution. */
    @NonNull
    public final ImageResolution getResolution() {
        return this.resolution;
    }

    /** Retrieves the active Surface; may be null. */
    @Nullable
    public final Surface getSurface() {
        return this.surface;
    }
}
