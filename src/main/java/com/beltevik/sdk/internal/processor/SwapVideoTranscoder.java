/*
 * Turns the first video track of a file into a new recording of at most maxFrames frames. The
 * constructor fixes the output file, the encoder size and the frame limit. startExtractor opens
 * the input, reads the frame rate and key-frame spacing, starts a VideoEncoder and a decoder that
 * renders straight into the encoder's input surface, then runs the whole decode loop on the
 * calling thread. getImageDataForFrameInternal hands out 1-based frame indices under
 * nextFrameIndexLock and calls decodeFrame for each, treating a TranscodeException as the end of
 * input. It then waits briefly for the encoder, stops recording and releases the extractor,
 * encoder and decoder.
 */
package com.beltevik.sdk.internal.processor;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import app.util2.StringUtil;
import app.video.encode.VideoEncoder;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import proguard.KeepNative;

// Decodes the video track of an input file and re-encodes its frames into outputFile.
@KeepNative
public class SwapVideoTranscoder {

    /**
     * Thrown by decodeFrame when input ends or a codec stays unavailable.
     * getImageDataForFrameInternal catches it and finishes normally.
     */
    public static class TranscodeException extends Exception {
        public TranscodeException(String s) {
            super(s);
        }
    }

    public static final String TAG = "SwapVideoTranscoder";
    public static final boolean VERBOSE = false;
    /**
     * Consecutive failed dequeues allowed per frame. With the one second timeout in decodeFrame,
     * this is roughly eleven seconds before giving up.
     */
    public static final int MAX_MEDIACODEC_RETRIES = 10;

    /**
     * Passed to the encoder as its bitrate factor.
     */
    public static final float BITS_PER_PIXEL = 0.5f;
    public static final long MICROSEC_MULTIPLER = 1000000;

    /**
     * Guards nextFrameIndex so that reading, checking and incrementing it happen as one step.
     */
    public final Object nextFrameIndexLock = new Object();
    public final Semaphore startStopSemaphore = new Semaphore(1);
    /**
     * 1-based index of the next frame to decode. A value of -1 stops the loop.
     */
    public int nextFrameIndex;
    public int maxFrames;
    /**
     * Length of one frame in microseconds. Stays 0 when the input has no positive frame rate.
     */
    public long frameDuration = 0;
    /**
     * Counts frames the decoder has rendered to the encoder surface. It is compared with the
     * encoder's count while waiting to finish.
     */
    public int nextFrameInternal = 0;
    public MediaExtractor extractor = null;
    public MediaCodec decoder = null;
    public float framesPerSecond;
    /**
     * Number of frames between key frames, or -1 while unknown.
     */
    public int estimatedIFrameDistance = -1;
    public int imageWidth;
    public int imageHeight;
    public VideoEncoder encoder;
    public File outputFile;

    public boolean startExtractor(String inputFile) {
        // Holds the MIME type of the last track examined. After the loop this is the selected
        // video track's type, which is used to create the decoder.
        String mime = null;
        String errorStr = "unable to find a video track";
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(inputFile);
        } catch (IOException ioe) {
            Log.e(TAG, "could not set data source", ioe);
            // Every false return releases startStopSemaphore first.
            startStopSemaphore.release();
            return false;
        }

        int trackIndex = -1;

        // Select the first video track.

        for (int index = 0; index < extractor.getTrackCount(); ++index) {
            MediaFormat format = null;
            try {
                format = extractor.getTrackFormat(index);
                mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    extractor.selectTrack(index);
                    trackIndex = index;
                    break;
                }
            } catch (IllegalArgumentException ile) {
                errorStr = "unable to get track format";
                break;
            }
        }

        // No video track was selected, so the extractor is released and false is returned.
        if (trackIndex < 0) {
            Log.e(TAG, errorStr);
            stopExtractorCleanup();
            startStopSemaphore.release();
            return false;
        }


        // Read in frame rate and i frame interval and approximate duration for a single frame

        MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);

        if (inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            // Overrides the default of 30 set in the constructor.
            framesPerSecond = inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        }

        if (framesPerSecond > 0) {
            // At 30 fps this gives 1,000,000 / 30 = 33,333 microseconds.
            frameDuration = (long) (MICROSEC_MULTIPLER / framesPerSecond);

            // The I-frame interval is in seconds, so 30 fps with an interval of 2 gives 60 frames.
            // MediaFormat.getInteger throws NullPointerException when the key is absent, which
            // leaves the value at -1.
            try {
                // first check extraction frame speed in seconds with i frame interval
                estimatedIFrameDistance = (int) (framesPerSecond *
                        inputFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
            } catch (NullPointerException npe) {
                // no i frame interval in the format; estimated below
            }
        }

        // if the frame rate or the i frame interval in seconds was not found estimate i frame distance
        if (estimatedIFrameDistance < 0) {
            // Seeks to the first sync sample after half a frame and takes its time as the
            // key-frame gap. Math.max keeps the seek target above zero when frameDuration is 0.
            long startTime = extractor.getSampleTime();
            extractor.seekTo(Math.max(1, frameDuration / 2), MediaExtractor.SEEK_TO_NEXT_SYNC);
            long nextStartTime = extractor.getSampleTime();
            // Example: a next sync at 2,000,000 microseconds at 30 fps rounds to 60 frames. If the
            // seek found nothing new, the estimate stays -1.
            if (nextStartTime >= frameDuration && nextStartTime != startTime) {
                // use microseconds to get there before rounding
                estimatedIFrameDistance = (int) Math.round(nextStartTime * framesPerSecond / 1000000.0);
            }
            // Rewinds to the start so that decoding begins with the first frame.
            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        // The encoder uses the size given to the constructor, not the input track's size.
        encoder = new VideoEncoder(imageWidth, imageHeight, false);
        encoder.setBitrateFactor(BITS_PER_PIXEL);
        encoder.setFrameRate(framesPerSecond);
        encoder.outputFile = outputFile;
        encoder.start();
        encoder.awaitReady();
        // Read only after awaitReady returns. A null texture aborts with an exception.
        SurfaceTexture texture = encoder.inputSurfaceTexture;
        if(texture == null) {
            throw new IllegalStateException("A surface is only generated if `setTextureToUse()` was not called");
        }
        // The decoder renders into this surface, which feeds the encoder's input texture.
        Surface dest = new Surface(texture);

        // Read in video parameters and start decoder
        errorStr = "unable to create decoder for mime ";
        try {
            decoder = MediaCodec.createDecoderByType(mime);
        } catch (IOException ioe) {
            Log.e("startExtractor", errorStr);
            stopExtractorCleanup();
            dest.release();
            startStopSemaphore.release();
            return false;
        }
        try {
            // Any exception from configuring the decoder is logged and becomes a false return
            // after cleanup.
            AppUtils.configureCodec(decoder, inputFormat, dest, 0);
        } catch (Exception e) {
            errorStr = "caught general exception from decoder.configure with output surface: " + e.getMessage();
            Log.e("startExtractor", errorStr);
            stopExtractorCleanup();
            dest.release();
            startStopSemaphore.release();
            return false;
        }
        // The decoder starts before recording begins and before the semaphore is released.
        decoder.start();

        encoder.startRecording();
        // Released before the decode loop, so the long transcode does not hold it.
        startStopSemaphore.release();
        try {
            return getImageDataForFrameInternal();
        } finally {
            // Released after getImageDataForFrameInternal has stopped the encoder and released the
            // decoder, whether it returns or throws.
            dest.release();
        }
    }



    public SwapVideoTranscoder(File outputFile, int videoWidth, int videoHeight, int frames) {
        this.outputFile = outputFile;
        imageWidth = videoWidth;
        imageHeight = videoHeight;
        // Default frame rate; replaced by the input track's rate in startExtractor.
        framesPerSecond = 30;
        // Starting at 1 means frames 1 through frames inclusive are decoded.
        nextFrameIndex = 1;
        maxFrames = frames;
    }

    /**
     * Decodes frames until the last one is reached or decoding stops,
     * waits for the encoder to catch up and then releases everything.
     *
     * @return always true
     */
    private boolean getImageDataForFrameInternal() {

        try {
            do {
                int frameIndex;

                synchronized (nextFrameIndexLock) {
                    frameIndex = nextFrameIndex;
                    // With maxFrames 3, indices 1, 2 and 3 are decoded and index 4 ends the loop.
                    // A maxFrames of zero or less decodes nothing.
                    if (frameIndex == -1 || frameIndex > maxFrames)
                        break;
                    ++nextFrameIndex;
                }

                // decodeFrame decodes the next frame in stream order, so the index does not cause
                // a seek.
                decodeFrame(frameIndex);

            } while (true);
        } catch (TranscodeException e) {
            // A TranscodeException, from end of stream or from exhausted retries, ends decoding
            // normally and falls through to the wait below.
            AppUtils.log(TAG, "Transcoding video done");
        } catch (RuntimeException e) {
            // Any other runtime failure still stops recording and releases everything before it
            // propagates.
            encoder.stopRecording();
            stopExtractorCleanup();
            throw e;
        }
        // Wait for the frames to finish encoding
        try {
            // Polls every 5 ms for up to 2000 ms (400 checks) until the encoder has encoded as
            // many frames as were rendered. After the limit, or on interrupt, it goes on to stop
            // recording anyway.
            int max_wait = 2000;
            int count = 0;
            while (encoder.encodedFrameCount < nextFrameInternal && count < max_wait) {
                Thread.sleep(5);
                count += 5;
            }
        } catch (InterruptedException e) {
        }

        // Recording must stop before cleanup, because cleanup flushes the encoder and sets the
        // field to null.
        encoder.stopRecording();
        stopExtractorCleanup();
        return true;
    }

    /**
     * Feeds the decoder until one frame is rendered to the encoder's surface,
     * then waits while the encoder is busy.
     */
    private void decodeFrame(int frameIndex) throws TranscodeException {
        // With no decoder the call returns without decoding, and the caller moves on to the next
        // index.
        if (null == decoder) {
            Log.e(TAG, "decodeFrame called with null decoder.  This should not happen!  Returning null!");
            return;
        }

        int inputRetryCount;
        int outputRetryCount;
        int decodeInputSize;
        ByteBuffer[] decoderInputBuffers;
        MediaCodec.BufferInfo videoInfo;
        boolean sawInputEOS = false;
        boolean frameComplete = false;
        int decodeIndex;
        // Each dequeue waits up to one second.
        long timeoutUs = 1000000;
        long presentationTimeUs;

        inputRetryCount = 0;
        outputRetryCount = 0;

        // Input buffers are indexed by the value dequeueInputBuffer returns.
        decoderInputBuffers = decoder.getInputBuffers();
        videoInfo = new MediaCodec.BufferInfo();

        do {
            // Once end of stream has been queued, only output is drained.
            if (!sawInputEOS) {
                decodeIndex = decoder.dequeueInputBuffer(timeoutUs);
                if (decodeIndex >= 0) {
                    ByteBuffer buffer = decoderInputBuffers[decodeIndex];
                    decodeInputSize = extractor.readSampleData(buffer, 0);
                    presentationTimeUs = extractor.getSampleTime();
                    // A negative size means there are no more samples, and a failed advance means
                    // this is the last one. Either way the buffer is queued with the end-of-stream
                    // flag, and a negative size is clamped to 0.
                    if (decodeInputSize < 0
                            || !extractor.advance()) {
                        // We shouldn't stop the playback at this point, just pass the EOS
                        // flag to decoder, we will get it again from the
                        // dequeueOutputBuffer
                        sawInputEOS = true;
                    }

                    decoder.queueInputBuffer(decodeIndex, 0, Math.max(0, decodeInputSize),
                            presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    inputRetryCount = 0;
                } else {
                    ++inputRetryCount;
                }
                // Eleven consecutive failed input dequeues end the transcode.
                if (inputRetryCount > MAX_MEDIACODEC_RETRIES)
                    throw new TranscodeException("Unable to obtain input buffer");
            }

            decodeIndex = decoder.dequeueOutputBuffer(videoInfo, timeoutUs);

            // End of stream with no data means no frame is left. A final buffer that carries data
            // is still rendered below.
            if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                if (videoInfo.size <= 0) {
                    // This is an error condition.  We were unable to decode anything with this request.
                    // This is most likely due to requesting a frame that doesn't exist.
                    // Finished decoding video.
                    throw new TranscodeException("Error: Unexpectedly hit EOS. This is due to probably requesting a frame not present in the video file.");
                }
            }

            // Only a non-negative index is a frame, and negative codes such as a timeout loop
            // again. Passing true to releaseOutputBuffer renders the frame to the encoder's
            // surface.
            if (decodeIndex >= 0) {
                nextFrameInternal++;
                decoder.releaseOutputBuffer(decodeIndex, true);
                frameComplete = true;
                outputRetryCount = 0;
            }

            // outputRetryCount is reset to 0 on a frame and becomes 1 after this step, so a
            // rendered frame ends the loop. Without a frame it climbs until the eleventh pass
            // finds 10 and throws.
            int numRetry = outputRetryCount + 1;
            if (outputRetryCount >= MAX_MEDIACODEC_RETRIES) {
                String msg = "Error extracting frame: ";
                Log.e("getImageDataForFrame", msg + decodeIndex + ", num attempts: " + numRetry);
                throw new TranscodeException(StringUtil.concatIntAndString("Error extracting frame, gave it ", numRetry, " attempts"));
            }
            outputRetryCount = numRetry;
        } while (!frameComplete);

        // Waits without limit while the encoder is busy, which keeps decoding at the encoder's
        // pace. Interrupts are printed and ignored.
        while (encoder.isBusy()) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }



    }

    /**
     * Releases the extractor, flushes the encoder, then stops and releases the decoder. Each field
     * is set to null so a second call skips it.
     */
    private void stopExtractorCleanup() {
        if (null != extractor)
            extractor.release();
        extractor = null;
        if (null != encoder)
            encoder.flush();
        encoder = null;

        if (null != decoder) {
            // If the decoder was already released, stop throws; the exception is logged and
            // release is still called.
            try {
                decoder.stop();
            } catch (IllegalStateException ise) {
                Log.e(TAG, "Stopping decoder, but already released.");
            }
            decoder.release();
        }
        decoder = null;
    }




}
