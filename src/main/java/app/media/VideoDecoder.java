/*
 * Checks whether the device can decode a bundled test video by running every frame through a
 * platform MediaCodec decoder. copyAssetAndDecode copies the asset to the cache directory and
 * builds a VideoDecoder, whose constructor selects the first track and configures a matching
 * decoder; it then calls decodeFrames, which feeds samples and drains outputs until end of stream.
 * Each VideoDecoder is single use, since the constructor on failure and decodeFrames on every exit
 * release the codec and extractor. The outcome of the first check is cached in static flags.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.feed2.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** Loops through all frames from a video in order to force the configured decoder
 * to decode all frames.
 */

public class VideoDecoder {

    public MediaExtractor extractor = null;
    public MediaCodec codec = null;
    /**
     * Set after the first copyAssetAndDecode attempt, whether it succeeded or failed, so later
     * calls return the cached success without retrying.
     */
    public static boolean initialized = false;
    public static boolean success = true;
    public class DecodeException extends IOException{

        public DecodeException(String msg) {
            super(msg);
        }
    }

    /** Copy test file to a path, and try to decode it. The result of the first call
     * is kept in the static initialized and success flags.
     *
     * @param context Application context used to get access to the Assets
     * @return Whether the file has been decoded successfully (True) or not
     */
    public static boolean copyAssetAndDecode(Context context) {
        if (initialized)
            return success;

        try {
            String dstPath = context.getCacheDir() + File.separator + "high.mp4";
            // read test file from assets
            byte[] tmp = new byte[1024 * 16];
            int len = 0;

            try (InputStream in = context.getAssets().open("high.mp4");
                 FileOutputStream f = new FileOutputStream(dstPath)) {
                // Copies in 16 KiB chunks while the stream reports bytes available; a read of zero
                // or less writes nothing.
                while (in.available() > 0) {
                    len = in.read(tmp);
                    if (len > 0)
                        f.write(tmp, 0, len);
                }
            }

            // decode the file and return the result
            VideoDecoder dec = new VideoDecoder(dstPath);
            dec.decodeFrames();
            success = true;
        }
        catch (Exception e) {
            // Any failure in copying, codec setup or decoding makes the check report false.
            AppLog.logException(e);
            success = false;
        }

        initialized = true;
        return success;
    }

    /** Constructor opening a media extractor, but more importantly configuring
     * a media codec.
     *
     * @param path File in MP4
     * @throws IOException Thrown when either the extractor cannot detect track
     *                     formats, or no codec can be configured.
     */
    @SuppressLint("NewApi")
    public VideoDecoder(String path) throws IOException {
        this.extractor = new MediaExtractor();
        this.codec = null;

        // Kept false, so the decoder is chosen by findDecoderForFormat over regular codecs rather
        // than by MIME type alone.
        final boolean useDecoderByType = false;

        // Detect the format in the input
        try {
            this.extractor.setDataSource(path);
            // Only track 0 is selected and decoded.
            MediaFormat inputFormat = extractor.getTrackFormat(0);
            this.extractor.selectTrack(0);

            // Configure the decoder
            if (useDecoderByType) {
                this.codec = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            }
            else {
                MediaCodecList l = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                String decName = l.findDecoderForFormat(inputFormat);
                if (decName == null) {
                    String errMsg = "Unable to find regular decoder for input stream";
                    AppLog.logError("H264PC", errMsg);
                    throw new DecodeException(errMsg);
                }

                this.codec = MediaCodec.createByCodecName(decName);
            }

            if (this.codec == null) {
                String errMsg = "Cannot create decoder";
                AppLog.logError("H264PC", errMsg);
                throw new DecodeException(errMsg);
            }

            // Configured without an output surface or crypto and with flags 0, which sets it up as
            // a decoder.
            this.codec.configure(inputFormat, null, null, 0);

        }
        catch (Exception e) {
            AppLog.logException(e);

            // The codec exists only if the failure came after its creation, so it is released only
            // then; the extractor is released in every case before rethrowing.
            if (this.codec != null)
                this.codec.release();

            this.extractor.release();
            throw e;
        }
    }

    /**
     * Runs the codec until output reports end of stream, then stops and releases the codec and
     * extractor, so the object cannot be reused. Throws DecodeException when more than 50 counted
     * attempts pass without a non-empty output frame.
     */
    @SuppressLint("NewApi")
    public final void decodeFrames() throws IOException {
        // Kept false, so buffers are fetched per index with getInputBuffer and getOutputBuffer.
        final boolean useOldApi = false;

        try {
            this.codec.start();
        }
        catch (RuntimeException e) {
            this.codec.release();
            this.extractor.release();
            throw e;
        }
        ByteBuffer[] inputs = null;
        ByteBuffer[] outputs = null;
        if (useOldApi) {
            inputs = this.codec.getInputBuffers();
            outputs = this.codec.getOutputBuffers();
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputEos = false;
        boolean outputEos = false;
        int outputAttempts = 0;
        int outputFrames = 0;
        int inputFrames = 0;

        while (!outputEos) {
            try {
                if (!inputEos) {
                    // At most one sample is queued per loop pass, waiting up to 1500 microseconds
                    // for a free input buffer.
                    int bufferIdx = this.codec.dequeueInputBuffer(1500);
                    if (bufferIdx >= 0) {
                        ByteBuffer buffer = useOldApi ? inputs[bufferIdx] : this.codec.getInputBuffer(bufferIdx);

                        int sampleSize = this.extractor.readSampleData(buffer, 0);
                        if (sampleSize < 0) {
                            inputEos = true;
                        }
                        else if (this.extractor.advance() == false) {
                            inputEos = true;
                        }

                        // At end of stream readSampleData gives -1, so an empty buffer carries the
                        // end flag; if advance fails after a good read, that last sample carries
                        // it instead. The inputFrames counter serves as a rising presentation
                        // time.
                        this.codec.queueInputBuffer(bufferIdx, 0, Math.max(0, sampleSize), inputFrames++, inputEos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }

                int outputIdx = 0;
                // Drains every ready output, each dequeue waiting up to 5000 microseconds, until a
                // negative status such as a timeout ends the pass.
                while (outputIdx >= 0) {
                    outputIdx = this.codec.dequeueOutputBuffer(info, 5000);
                    if (useOldApi && outputIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                        outputs = this.codec.getOutputBuffers();

                    if (outputIdx >= 0) {
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                            outputEos = true;

                        ByteBuffer outputBuffer = useOldApi ? outputs[outputIdx] : this.codec.getOutputBuffer(outputIdx);
                        // A non-empty frame resets the attempt count, while an empty one adds to
                        // it.
                        if (outputBuffer.limit() > 0) {
                            this.codec.releaseOutputBuffer(outputIdx, true);
                            outputFrames++;
                            outputAttempts = 0;
                        } else {
                            this.codec.releaseOutputBuffer(outputIdx, false);
                            outputAttempts++;
                        }
                    }
                    else if (inputEos) {
                        // After input end, each pass that ends without output adds one, so about
                        // 51 such passes, roughly a quarter second of timeouts, lead to the
                        // exception below.
                        outputAttempts++;
                    }
                }

                if (outputAttempts > 50) {
                    throw new DecodeException("Cannot decode data, assuming that we do not support this profile (outputattempts=" + outputAttempts + ")");
                }
            }
            catch (Throwable e) {
                // Any error stops the started codec and releases both objects before rethrowing.
                this.codec.stop();
                this.extractor.release();

                this.codec.release();
                throw e;
            }
        }

        this.codec.stop();
        this.extractor.release();

        this.codec.release();

        AppLog.logDebug("H264PC", "outputframes: " + outputFrames);
    }
}
