/*
 * Compresses raw YUV image buffers into PDQ data and writes the result to a cache file. A static
 * block starts CompressionService once per process and picks the compression quality from the SDK
 * metadata key "render.quality". Each encode call updates the instance's MediaFormat with the
 * buffer's dimensions, borrows a PDQBuffer from the shared pool, compresses into it, and copies
 * the bytes to the file opened through the CacheFile. The pooled buffer is returned whether or not
 * compression succeeds. Finally the entry's slot is set to 1, which is the only slot accepts()
 * admits.
 */
package com.beltevik.sdk.viewer.codec.pdq;

import android.annotation.SuppressLint;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import app.cache.image.CacheFile;
import app.cache.image.ImageBuffer;
import app.cache.image.ImageProcessor;
import app.pool.PDQBufferPool;

import com.beltevik.sdk.common.LansatorSDK;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.mtnwrw.pdqimg.CompressionService;
import org.mtnwrw.pdqimg.PDQBuffer;

public class PDQEncoder implements ImageProcessor {

    public MediaFormat m_format;
    /**
     * Static and shared by every encoder; it is set only once, in the static block below.
     */
    public static CompressionService.quality m_quality = CompressionService.quality.QUALITY_LOW;

    static {
        // Uses at least two workers; a single-core device reports 1, so the service gets 2.
        CompressionService.initialize(Math.max(2, Runtime.getRuntime().availableProcessors()));
        Bundle metaData = LansatorSDK.getMetaData();
        if (metaData != null) {
            String q = metaData.getString("render.quality");
            if (q != null) {
                // The comparison is case-sensitive; any other value, including "low", keeps
                // QUALITY_LOW.
                if ("medium".equals(q)) {
                    m_quality = CompressionService.quality.QUALITY_MEDIUM;
                }
                if ("high".equals(q)) {
                    m_quality = CompressionService.quality.QUALITY_HIGH;
                }
            }
        }
    }

    @Override
    public void encode(ImageBuffer buffer, CacheFile key) {
        int width = buffer.width;
        int height = buffer.height;
        int dataStride = buffer.rowStride;

        // The format is reused across calls and rewritten only when a dimension differs; the
        // stride is written only together with a width change.
        if (!m_format.containsKey(MediaFormat.KEY_WIDTH)
                || width != m_format.getInteger(MediaFormat.KEY_WIDTH)) {
            m_format.setInteger(MediaFormat.KEY_WIDTH, width);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                m_format.setInteger(MediaFormat.KEY_STRIDE, dataStride);
            }
        }
        if (!m_format.containsKey(MediaFormat.KEY_HEIGHT)
                || height != m_format.getInteger(MediaFormat.KEY_HEIGHT)) {
            m_format.setInteger(MediaFormat.KEY_HEIGHT, height);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The slice height is set equal to the image height, so planes are described with
                // no extra rows of vertical padding.
                m_format.setInteger(MediaFormat.KEY_SLICE_HEIGHT, height);
            }
        }
        try {
            // The pool is asked for a buffer sized to the raw input's capacity; the cast relies on
            // this pool handing back PDQBuffer instances.
            PDQBuffer pdq = (PDQBuffer) PDQBufferPool.DEFAULT.acquireBlocking(buffer.buffer.capacity());
            try {
                // A failed compression writes nothing, but the slot is still marked below.
                if (CompressionService.compressMediaCodecBuffer(buffer.buffer, m_format, m_quality, pdq)) {
                    ByteBuffer buff = pdq.getBuffer();
                    // The size is taken from the limit before writing, because the channel write
                    // advances the buffer's position.
                    key.size = buff.limit();
                    FileOutputStream out = key.openOutput();
                    try {
                        out.getChannel().write(buff);
                    } finally {
                        // The stream goes back to the entry's store instead of being closed here.
                        key.store.release(out);
                    }
                }
            } finally {
                // Always release!
                PDQBufferPool.DEFAULT.release(pdq);
            }
            // This line is reached only when nothing was thrown; every catch below returns before
            // the slot is set.
            key.slot = 1;
        } catch (PDQBuffer.PDQBufferError e) {
            e.printStackTrace();
            return;
        } catch (FileNotFoundException e) {
            // The output could not be opened; the slot stays unmarked.
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    @SuppressLint("InlinedApi")
    public PDQEncoder() {
        // A new format holds only the flexible YUV420 colour format; width, height and stride are
        // added by the first encode.
        m_format = new MediaFormat ();
        m_format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
    }

    @Override
    public boolean accepts(int slot) {
        // Only slot 1, the value encode writes on completion, is handled by this processor.
        return slot == 1;
    }
}
