/*
 * Encodes Bitmaps into a video file by drawing each one onto a Surface backed by the encoder's
 * SurfaceTexture. start() configures the encoder with a frame rate of 10, a bit rate of 3,145,728
 * and a key frame every 5 seconds, then waits until the encoder is ready. It then wraps the
 * texture in a Surface and begins recording. writeFrame() draws and recycles each bitmap, and
 * close() stops recording, flushes the encoder and releases the surface.
 */
package app.video.encode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import app.render.encode.SurfaceTextureEncoder;
import app.render.encode.TextureRenderer;

public class SurfaceVideoWriter implements VideoWriter {
    public SurfaceTextureEncoder encoder;
    public Surface surface;

    @Override
    public void start(String path, int width, int height, boolean resample) throws IllegalStateException {
        TextureRenderer textureRenderer = new TextureRenderer(true, 2);
        encoder = new SurfaceTextureEncoder(width, height, false, textureRenderer);
        encoder.setFrameRate(10.0f);
        encoder.setBitRate(3 * 1024 * 1024);
        encoder.setKeyFrameIntervalSeconds(5);
        encoder.setOutputPath(path);

        encoder.start();
        encoder.awaitReady();
        // A failed encoder is flushed and dropped here, so close() later skips it.
        if (!encoder.isRunning()) {
            encoder.flush();
            encoder = null;
            throw new IllegalStateException("Cannot create encoder");
        }
        SurfaceTexture surfaceTexture = encoder.getSurfaceTexture();
        if (surfaceTexture == null) {
            throw new IllegalStateException("A surface is only generated if `setTextureToUse()` was not called");
        }
        surface = new Surface(surfaceTexture);
        encoder.startRecording();
    }

    @Override
    public boolean writeFrame(Bitmap frame, int format) {
        if (surface == null) {
            throw new IllegalStateException("Cannot create encoder");
        }

        // Drawn unscaled at the top-left, so frames should match the width and height given to
        // start.
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawBitmap(frame, 0, 0, null);
        surface.unlockCanvasAndPost(canvas);
        // The frame is recycled after drawing, so callers must not use the bitmap again.
        frame.recycle();
        return true;
    }

    @Override
    public void close() {
        if (encoder != null) {
            encoder.stopRecording();
            encoder.flush();
            encoder = null;
        }
        if (surface != null) {
            surface.release();
        }
    }
}
