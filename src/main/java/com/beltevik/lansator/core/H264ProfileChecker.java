/*
 * Decides once per process whether the device can decode the bundled high.mp4 asset. checkSupport
 * copies the asset into the cache directory. The constructor then opens the copy with a
 * MediaExtractor and creates and configures a MediaCodec for its first track. runDecodeTest feeds
 * every sample through that codec until the output reaches end of stream. Any exception along this
 * path counts as unsupported, and the answer is kept in the static initialized and supported
 * fields.
 */
package com.beltevik.lansator.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.shared.base.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Checks support by:
 * 1. Extracting stream from video asset
 * 2. Find decoder
 * 3. Try configure decoder
 * 4. Try decode all frames
 */
public class H264ProfileChecker {

    // flags that we have checked this already
    public static boolean initialized = false;

    // flags support of the high profile of H264
    public static boolean supported = true;

    private static final String TAG = "H264PC";

    /**
     * Each instance owns both objects. The constructor releases them when it fails, and
     * runDecodeTest releases them when it ends, so each instance serves one test run.
     */
    public MediaExtractor mExtractor = null;
    public MediaCodec mCodec = null;

    /**
     * Checks support of the high profile of H264.
     *
     * This checks by copying high.mp4 from assets, and then try to decode whole stream.
     *
     * The checking only needs to be done once, it will store this in a static
     * value so it is only checked once in the lifetime of the application.
     *
     * @param c The application context
     * @return True if it is supported
     */
    public static boolean checkSupport(Context c) {

        // Later calls return the stored answer without touching files or codecs; initialized is
        // set only after supported holds its final value.
        if (initialized) {
            return supported;
        }

        try {
            String storeCasheFile = c.getCacheDir() + File.separator + "high.mp4";

            AssetManager assetManager = c.getAssets();

            // open high.mp4 from assets, and an output stream in the cache directory
            try (InputStream in = assetManager.open("high.mp4");
                 OutputStream out = new FileOutputStream(storeCasheFile)) {
                // quick copy code
                byte[] buffer = new byte[16 * 1024];
                // Copies in 16 KiB chunks; a read that returns zero or less writes nothing.
                while (in.available() > 0) {
                    int read = in.read(buffer);
                    if (read > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }

            // Construction throws if no decoder can be found or configured, and runDecodeTest
            // throws if decoding stalls, so reaching the next line means the whole stream was
            // decoded.
            new H264ProfileChecker(storeCasheFile).runDecodeTest();

            supported = true;
        } catch (Exception e) {
            // Any failure, including the asset copy, is logged and recorded as unsupported, and it
            // is never retried because initialized is still set below.
            Logger.logException(e);
            supported = false;
        }
        initialized = true;


        return supported;
    }

    /**
     * Selects track 0 of the file, so the asset's first track is the one tested, and builds a
     * decoder for its format.
     */
    @SuppressLint("NewApi")
    public H264ProfileChecker(String filename) throws IOException {
        final int sdk = android.os.Build.VERSION.SDK_INT;
        mCodec = null;

        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(filename);

            MediaFormat format = mExtractor.getTrackFormat(0);
            mExtractor.selectTrack(0);

            // create decoder
            if (sdk < android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Before Lollipop the decoder is chosen by MIME type alone.
                mCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            } else {
                MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                // From Lollipop on, the whole track format is matched against regular codecs, and
                // null means none of them accepts it.
                String name = mcl.findDecoderForFormat(format);
                if (name == null) {
                    Logger.error(TAG, "Unable to find regular decoder for input stream");
                    throw new UnsupportedProfile("Unable to find regular decoder for input stream");
                }

                mCodec = MediaCodec.createByCodecName(name);
            }

            if (mCodec == null) {
                Logger.error(TAG, "Cannot create decoder");
                throw new UnsupportedProfile("Cannot create decoder");
            }

            // Configured with no output surface, no crypto and no encoder flag, so decoded frames
            // stay in the codec's own buffers.
            mCodec.configure(format, null, null, 0);

        } catch (Exception e) {
            // Releases whatever was created before rethrowing, so a caller never holds a
            // half-built checker; checkSupport then records the device as unsupported.
            Logger.logException(e);
            if (mCodec != null) {
                mCodec.release();
            }
            mExtractor.release();
            throw e;
        }
    }

    /**
     * Starts the codec, alternates between queuing one input sample and draining all ready output,
     * and stops once an output buffer carries the end-of-stream flag.
     */
    @SuppressLint("NewApi")
    public final void runDecodeTest() throws IOException {

        try {
            mCodec.start();
        } catch (RuntimeException e) {
            // If start fails, the finally block below is never reached, so both objects are
            // released here.
            mCodec.release();
            mExtractor.release();
            throw e;
        }
        final int sdk = android.os.Build.VERSION.SDK_INT;

        ByteBuffer[] codecInputBuffers = null;
        ByteBuffer[] codecOutputBuffers = null;

        // Before Lollipop, buffers are reached through these arrays; later versions fetch each
        // buffer by index.
        if (sdk < android.os.Build.VERSION_CODES.LOLLIPOP) {
            codecInputBuffers = mCodec.getInputBuffers();
            codecOutputBuffers = mCodec.getOutputBuffers();
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        int outputattempts = 0;
        boolean sawOutputEOS = false;
        boolean sawInputEOS = false;
        // Synthetic presentation times 0, 1, 2 and so on, one per queued sample.
        long sample_time = 0;
        int dbg_outputframes = 0;

        final long kTimeOutUs = 1500;

        try {
            while (!sawOutputEOS) {

                // fill data if we have not reached the eof

                if (!sawInputEOS) {
                    // A negative index means no input buffer is free within 1.5 ms, and the loop
                    // moves on to drain output.
                    int inputBufIndex = mCodec.dequeueInputBuffer(kTimeOutUs);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = null;
                        if (sdk < android.os.Build.VERSION_CODES.LOLLIPOP) {
                            dstBuf = codecInputBuffers[inputBufIndex];
                        } else {
                            dstBuf = mCodec.getInputBuffer(inputBufIndex);
                        }
                        int sampleSize = mExtractor.readSampleData(dstBuf, 0);
                        // If advance fails after a real sample, that last sample is queued with
                        // the end-of-stream flag. With three samples, the third buffer carries
                        // both its data and the flag.
                        if (sampleSize < 0 || !mExtractor.advance()) {
                            sawInputEOS = true;
                        }
                        // Math.max keeps a flag-only buffer at size 0 instead of -1.
                        mCodec.queueInputBuffer(inputBufIndex, 0, Math.max(0, sampleSize),
                                sample_time++, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }

                int res = 0;

                // try to read data:
                while (res >= 0) {

                    // Drains while the codec keeps returning buffer indexes; any negative code
                    // ends the drain, including a timeout after 5 ms or a buffers-changed notice.
                    res = mCodec.dequeueOutputBuffer(info, 5000);

                    if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        if (sdk < android.os.Build.VERSION_CODES.LOLLIPOP) {
                            codecOutputBuffers = mCodec.getOutputBuffers();
                        }
                    }

                    if (res >= 0) {

                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            sawOutputEOS = true;
                        }

                        ByteBuffer outBuffer = null;
                        if (sdk < android.os.Build.VERSION_CODES.LOLLIPOP) {
                            outBuffer = codecOutputBuffers[res];
                        } else {
                            outBuffer = mCodec.getOutputBuffer(res);
                        }

                        // A non-empty buffer counts as a decoded frame and resets the stall
                        // counter; empty buffers add to it.
                        if (info.size > 0) {
                            mCodec.releaseOutputBuffer(res, true);
                            dbg_outputframes++;
                            outputattempts = 0;
                        } else {
                            mCodec.releaseOutputBuffer(res, false);
                            outputattempts++;
                        }

                    } else {
                        // Once input has ended, each drain that ends without a buffer counts as a
                        // stall.
                        if (sawInputEOS) {
                            outputattempts++;
                        }
                    }
                }

                // Each outer pass after input ends adds at least one stall unless a frame arrives.
                // So 51 passes in a row without a frame, each waiting up to 5 ms, abort the test.
                if (outputattempts > 50) {
                    throw new UnsupportedProfile("Cannot decode data, assuming that we do not support this profile (outputattempts=" + outputattempts + ")");
                }

            }
        } finally {
            // Runs on success and on a stall alike; the codec is stopped before it is released.
            mCodec.stop();
            mExtractor.release();
            mCodec.release();
        }
        Logger.debug(TAG, "outputframes: " + dbg_outputframes);
    }

    /**
     * Extends IOException, so it fits the throws clauses here; it is an inner class, so it can
     * only be created from an instance.
     */
    public class UnsupportedProfile extends IOException {
        public UnsupportedProfile(String msg) {
            super(msg);
        }
    }
}
