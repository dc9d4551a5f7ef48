/*
 * Decides whether the device can decode H.264 Baseline or High profile by actually decoding a
 * bundled MP4 asset rather than trusting codec capability lists. A static entry point copies the
 * asset into the cache directory, the private constructor opens track 0 with a MediaExtractor and
 * creates and configures a matching MediaCodec, and decode() then feeds samples and drains output
 * until end of stream. Any failure surfaces as an exception, which the entry points turn into
 * false. The constructor must run before decode(), and decode() releases both native objects, so
 * each instance serves one run. Per-profile results are cached in static fields for the life of
 * the process.
 */
package com.beltevik.lansator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Tries to detect H264 profile support by decoding bundled MP4 test
 * streams. Particular streams are provided for Baseline and High profiles.
 */
public class H264ProfileChecker {

    /**
     * Both timeouts are passed to MediaCodec dequeue calls, which take microseconds, so output
     * waits at most 5 ms and input at most 1.5 ms per attempt.
     */
    private static final int OUTPUT_BUFFER_TIMEOUT = 5000;
    private static final int INPUT_BUFFER_TIMEOUT = 1500;
    private static final String TAG = "H264PC";
    /**
     * Each instance owns the extractor and the decoder; they are released either in the
     * constructor's catch or in decode's finally.
     */
    private MediaExtractor Extractor = null;
    private MediaCodec Decoder = null;

    /**
     * Each Performed flag is set once its check has started, and its Supports flag keeps the
     * stored answer for later calls.
     */
    private static boolean HighCheckPerformed = false;
    private static boolean SupportsHigh = false;
    private static boolean BaselineCheckPerformed = false;
    private static boolean SupportsBaseline = false;

    private static final String BASELINE_STREAM_NAME = "baseline.mp4";
    private static final String HIGH_STREAM_NAME = "high.mp4";

    /**
     * Thrown when a test stream cannot be decoded with the requested profile.
     */
    public class UnsupportedProfile extends IOException {
        UnsupportedProfile(final String string) {
            super(string);
        }
    }

    // Creates a new checker from the provided file
    @SuppressLint("NewApi")
    private H264ProfileChecker(final String path) throws IOException {
        // MediaCodecList(int) and findDecoderForFormat exist only from API 21, so KitKat and
        // KitKat Watch (API 20 and below) fall back to picking a decoder by MIME type alone.
        final boolean IS_KITKAT_OR_BEFORE = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH;

        Decoder = null;
        Extractor = new MediaExtractor();

        try {
            Extractor.setDataSource(path);
            // Only the first track is selected, and its format is used both to choose and to
            // configure the decoder.
            final MediaFormat format = Extractor.getTrackFormat(0);
            Extractor.selectTrack(0);

            if (IS_KITKAT_OR_BEFORE) {
                // Not part of SDK on KK so do the best we can.
                Decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            } else {
                final MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

                // Null means no regular codec reports support for this format, which is reported
                // as an unsupported profile.
                final String name = list.findDecoderForFormat(format);
                if (name == null) {
                    DLog.e(TAG, "Unable to find regular decoder for input stream");
                    throw new UnsupportedProfile("Unable to find regular decoder for input stream");
                }
                Decoder = MediaCodec.createByCodecName(name);
            }

            if (Decoder == null) {
                DLog.e(TAG, "Cannot create decoder");
                throw new UnsupportedProfile("Cannot create decoder");
            }

            // Configured with no surface and no crypto, so decoded frames are produced but never
            // shown.
            Decoder.configure(format, null, null, 0);
        } catch (final Exception ex) {
            // Frees whatever was created before rethrowing, so a failed construction leaves no
            // codec or extractor open.
            if (Decoder != null) {
                Decoder.release();
            }
            Extractor.release();
            throw ex;
        }
    }

    // Feeds the input stream to the decoder and counts the decoded frames.
    // If too many consecutive output attempts produce no rendered frame,
    // the stream is considered unsupported.
    @SuppressLint("NewApi")
    private void decode() throws IOException {
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        // Timestamps are synthetic: each queued sample gets the next integer, starting at 0.
        long presentationTime = 0;
        int outputFrameCount = 0;
        // Counts consecutive output attempts that produced no frame; a rendered frame resets it to
        // 0.
        int iterCount = 0;
        final boolean IS_KITKAT_OR_BEFORE = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH;
        // These arrays are filled only on API 20 and below, where buffers come from the array form
        // of the API instead of per-index getters.
        ByteBuffer[] codecInputBuffers = null;
        ByteBuffer[] codecOutputBuffers = null;

        try {
            Decoder.start();

            if (IS_KITKAT_OR_BEFORE) {
                codecInputBuffers = Decoder.getInputBuffers();
                codecOutputBuffers = Decoder.getOutputBuffers();
            }

            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!sawOutputEOS) {
                if (!sawInputEOS) {
                    final int inputBufIndex = Decoder.dequeueInputBuffer(INPUT_BUFFER_TIMEOUT);
                    if (inputBufIndex >= 0) {
                        final ByteBuffer dstBuf = IS_KITKAT_OR_BEFORE ? codecInputBuffers[inputBufIndex] : Decoder.getInputBuffer(inputBufIndex);

                        final int sampleSize = Extractor.readSampleData(dstBuf, 0);

                        // readSampleData returns a negative size once no samples remain.
                        if (sampleSize < 0) {
                            sawInputEOS = true;
                        } else {
                            // advance() returning false marks the sample just read as the last
                            // one, so it is queued with the end-of-stream flag.
                            if (!Extractor.advance()) {
                                sawInputEOS = true;
                            }
                        }

                        // A size of -1 is clamped to an empty
                        // buffer.
                        Decoder.queueInputBuffer(inputBufIndex,
                                0, Math.max(0, sampleSize),
                                presentationTime++, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }

                int outputDequeues = 0;
                // Drains output until dequeueOutputBuffer returns a negative code (try again
                // later, format changed or buffers changed); the outer loop then queues the next
                // input.
                while (outputDequeues >= 0) {
                    outputDequeues = Decoder.dequeueOutputBuffer(info, OUTPUT_BUFFER_TIMEOUT);

                    if (IS_KITKAT_OR_BEFORE && outputDequeues == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // On old API levels the output array must be refetched, or later indices
                        // would address stale buffers.
                        codecOutputBuffers = Decoder.getOutputBuffers();
                    }

                    if (outputDequeues >= 0) {
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            sawOutputEOS = true;
                        }

                        final ByteBuffer dstBuf;
                        dstBuf = IS_KITKAT_OR_BEFORE ? codecOutputBuffers[outputDequeues]
                                : Decoder.getOutputBuffer(outputDequeues);

                        // A buffer with size 0 counts as an attempt without a frame, not as a
                        // decoded frame.
                        final boolean shouldRender = info.size > 0;

                        // Render if we got an output buffer with a limit
                        if (shouldRender) {
                            Decoder.releaseOutputBuffer(outputDequeues, true /* render */);
                            outputFrameCount++;

                            iterCount = 0;
                        } else {
                            Decoder.releaseOutputBuffer(outputDequeues, false);
                            iterCount++;
                        }
                    } else {
                        // Before input end of stream an empty dequeue is expected, because the
                        // decoder may still be waiting for data, so only later misses count.
                        if (sawInputEOS) {
                            iterCount++;
                        }
                    }
                }

                // Checks to see if we have deviated from the expected number of output buffers
                // returned within a given scope.
                if (iterCount > 50) {
                    // Thrown once more than 50 consecutive attempts produce nothing; for example,
                    // 51 timed-out dequeues after input end of stream are about 255 ms of waiting
                    // at 5 ms each.
                    final String errorMsg = "Cannot decode data, assuming that we do not support this profile (outputattempts=" + iterCount + ")";
                    throw new UnsupportedProfile(errorMsg);
                }
            }

            DLog.d(TAG, "outputframes: " + outputFrameCount);

        } finally {
            // Runs on success and failure alike, so the instance cannot be decoded again
            // afterwards.
            Decoder.stop();
            Extractor.release();
            Decoder.release();
        }
    }

    // Returns true iff baseline profile is supported on the device
    public static boolean isBaselineProfileCapable(final Context ctx) {
        boolean supports = SupportsBaseline;
        // UnsupportedProfile, IOException and IllegalStateException (which includes
        // MediaCodec.CodecException) all give false; any other runtime exception reaches the
        // caller, and later calls then return the stored false.
        if (!BaselineCheckPerformed) {
            BaselineCheckPerformed = true;
            try {
                // The asset is written to the same cache path on every check, replacing an earlier
                // copy.
                final String testFile = ctx.getCacheDir() + File.separator + BASELINE_STREAM_NAME;
                DLog.d(TAG, "Testing BASELINE profile using testfile " + testFile);
                unpackAsset(BASELINE_STREAM_NAME, testFile, ctx);
                new H264ProfileChecker(testFile).decode();
                // Success case
                supports = true;
            } catch (final UnsupportedProfile ex) {
                supports = false;
            } catch (final IOException e) {
                supports = false;
            } catch (final IllegalStateException e) {
                supports = false;
            }

            // Save the result for future reference
            SupportsBaseline = supports;
        } else {
            supports = SupportsBaseline;
        }

        return supports;
    }

    // Returns true iff high profile is supported on the device
    public static boolean isHighProfileCapable(final Context ctx) {
        boolean supports = SupportsHigh;
        // Unlike the Baseline check, this one also catches generic Exception, so every exception
        // yields false instead of reaching the caller.
        if (!HighCheckPerformed) {
            // The check is only performed once; the result is cached.
            HighCheckPerformed = true;
            try {
                final String testFile = ctx.getCacheDir() + File.separator + HIGH_STREAM_NAME;
                DLog.d(TAG, "Testing HIGH profile using testfile " + testFile);
                unpackAsset(HIGH_STREAM_NAME, testFile, ctx);
                new H264ProfileChecker(testFile).decode();
                supports = true;
            } catch (final UnsupportedProfile ex) {
                supports = false;
            } catch (final IOException e) {
                supports = false;
            } catch (final IllegalStateException e) {
                supports = false;
            } catch (final Exception ex) {
                supports = false;
            }

            // Save the result for future reference
            SupportsHigh = supports;
        } else {
            supports = SupportsHigh;
        }
        return supports;
    }

    // Utilities to unpack input stream
    private static void unpackAsset(final String assetName,
                                    final String output, final Context ctx) throws IOException {
        int bytesRead = 0;
        // Copies the asset in 16 KiB chunks; the output stream is closed before the asset stream,
        // and both are closed even when a read or write fails.
        final byte[] buffer = new byte[16384];
        final InputStream stream = ctx.getAssets().open(assetName);
        try {
            final FileOutputStream outputStream = new FileOutputStream(output);
            try {
                while (stream.available() > 0) {
                    if ((bytesRead = stream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
            } finally {
                outputStream.close();
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Decodes additional streams to test High profile support.
     * Returns true if the outcome matches the expected support.
     */
    public static boolean validateHighProfile(final Context ctx, boolean expected) {
        try {
            // Streams are decoded in this order, and the first failure ends the loop.
            final String[] testStreams = new String[] { "jvt_high1.mp4", "jvt_high2.mp4" , "jvt_high3.mp4" };
            for (final String stream : testStreams) {
                final String testFile = ctx.getCacheDir() + File.separator + stream;
                unpackAsset(stream, testFile, ctx);
                DLog.d(TAG, "Testing " + stream + " using testfile " + testFile);
                new H264ProfileChecker(testFile).decode();
            }
        } catch (final UnsupportedProfile ex) {
            // Any failure returns the opposite of expected: with expected true, a failure in
            // jvt_high2.mp4 gives false. The cached High result is neither read nor updated here.
            return !expected;
        } catch (final IOException e) {
            return !expected;
        } catch (final IllegalStateException e) {
            return !expected;
        }
        return expected;
    }
}
