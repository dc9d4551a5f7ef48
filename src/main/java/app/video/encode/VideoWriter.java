package app.video.encode;

import android.graphics.Bitmap;

/**
 * Shown implementation needs start before writeFrame, and close afterwards.
 */
public interface VideoWriter {
    void start(String path, int width, int height, boolean isHighQuality) throws IllegalStateException;
    boolean writeFrame(Bitmap frame, int format);
    void close();
}
