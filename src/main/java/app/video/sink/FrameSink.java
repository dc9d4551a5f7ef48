package app.video.sink;

import android.graphics.Bitmap;

/**
 * Receives the frames of an export: first their size, then each frame with its display time in ms.
 */
public interface FrameSink {
    void onSize(int width, int height, boolean isHighQuality);

    void onFrame(Bitmap bitmap, int frameTime);
}
