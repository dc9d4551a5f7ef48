package com.beltevik.sdk.viewer.internal.codec;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's video decoder (MediaCodec fed by MediaExtractor), which cannot run on
 * the JVM host: it opens a slice video and gives its frames in order, each a solid grey frame of
 * the size asked for.
 */
public class SliceVideoDecoder {
    public final File video;
    public int decodedFrames;

    public SliceVideoDecoder(File video) throws FileNotFoundException {
        if (!video.canRead()) {
            throw new FileNotFoundException("No slice video " + video);
        }
        this.video = video;
    }

    public Bitmap nextFrame(int width, int height) {
        decodedFrames++;
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        return frame;
    }
}
