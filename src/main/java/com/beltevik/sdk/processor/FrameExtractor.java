/*
 * Reads frames of a local item's raw video through MediaMetadataRetriever. startExtractor opens
 * the file and must succeed before getImageDataForFrame returns pixels, and stopExtractor releases
 * the retriever. The retriever field is the shared state: null means closed, and every method
 * checks it first.
 */
package com.beltevik.sdk.processor;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import app.model2.LansatorRecord;

import com.beltevik.sdk.common.ext.LansatorDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The default source of camera frames for native processing: the frames of a local item's raw
 * video (lansator_raw.mp4 in its cache directory), each handed over as RGBA pixels.
 */
public class FrameExtractor implements FrameExtractorInterface {
    public final LansatorDescriptor lansator;
    public MediaMetadataRetriever retriever;

    public FrameExtractor(LansatorDescriptor lansator) {
        this.lansator = lansator;
    }

    public File getVideoFile() {
        // Only app records carry a cache directory. Plain descriptors, or records without one,
        // yield null, and startExtractor then returns false.
        if (lansator instanceof LansatorRecord && ((LansatorRecord) lansator).cacheDirectory != null) {
            return new File(((LansatorRecord) lansator).cacheDirectory, "lansator_raw.mp4");
        }
        return null;
    }

    @Override
    public boolean startExtractor() {
        File video = getVideoFile();
        if (video == null || !video.exists()) return false;
        retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getPath());
            return true;
        } catch (RuntimeException e) {
            stopExtractor();
            return false;
        }
    }

    @Override
    public boolean stopExtractor() {
        // Returns false when nothing was open, so stopping twice does no harm.
        if (retriever == null) return false;
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // already released
        }
        retriever = null;
        return true;
    }

    @Override
    public ByteBuffer getImageDataForFrame(int frameIdx) {
        if (retriever == null) return null;
        Bitmap frame = retriever.getFrameAtIndex(frameIdx);
        if (frame == null) return null;
        ByteBuffer pixels = ByteBuffer.allocateDirect(frame.getByteCount());
        frame.copyPixelsToBuffer(pixels);
        // The bitmap is recycled only after its pixels have been copied, so the buffer holds the
        // frame's own bytes.
        frame.recycle();
        // copyPixelsToBuffer leaves the position at the end, so it is rewound for the reader to
        // start at byte 0.
        pixels.rewind();
        return pixels;
    }
}
