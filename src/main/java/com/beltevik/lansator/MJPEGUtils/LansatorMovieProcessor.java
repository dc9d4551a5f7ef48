/*
 * Decodes the first video track of an entry's source file with MediaCodec and passes decoded
 * frames to a CodecOutputSurface, which appends them to an mjpeg stream. extractMpegFrames first
 * sets the per-run fields: paths, callback, and dropped-frame and transform data. It then gets the
 * decoder output format through getDecoderOutputFormat and stores it in the hardware layer, which
 * picks between copying output buffers and the legacy surface path, and configures the decoder
 * before running doExtract. doExtract feeds input and drains output in one loop, skipping frames
 * covered by the saved ".prog" progress and reporting through the ProcessingCallback. Afterwards
 * the codec, extractor and surface are released and the callback receives "Fail" or "Success".
 */
package com.beltevik.lansator.MJPEGUtils;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Environment;

import com.beltevik.lansator.DLog;
import com.beltevik.lansator.LansatorBufferManager;
import com.beltevik.lansator.LansatorClass;
import com.beltevik.lansator.GlobalConstants;
import com.beltevik.lansator.HardwareAbstractionLayer;
import com.beltevik.lansator.ProcessingCallback;

import beltevik.vislib.BoolVec;
import beltevik.vislib.TransformationParametersVec;
import beltevik.vislib.VisualizationMeshStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Extracts frames from a MPEG file.
 */
public class LansatorMovieProcessor {
        // where to find files (note: requires WRITE_EXTERNAL_STORAGE permission)
        private static final File FILES_DIR = Environment.getExternalStorageDirectory();
        private static final String INPUT_FILE = "source.mp4";
        private static final int MAX_FRAMES = 10;

        // playing with different surface configurations
        private static final boolean USE_PBO = true;

        // legacy path renders decoder output through an OpenGL surface instead of reading output buffers
        private boolean useLegacyPath = false;

        private static final String TAG = "LansatorMovieProcessor";
        private static final boolean VERBOSE = false;

        /**
         * Set per run by extractMpegFrames; doExtract and the cleanup build the mjpeg path as
         * mFilesDir, a separator and mjpegFilename, and the progress path the same way from
         * indexFilename.
         */
        String mFilesDir = "";
        String mjpegFilename = "";
        String indexFilename = "";

        // enabled when dropped-frame data is passed to extractMpegFrames
        boolean dropFramesEnabled = false;

        // marks local lansator files whose processed source slice is deleted afterwards
        boolean isLocal = false;

        // scale factor applied to transformation parameters
        float global_scale = 1.0f;

        boolean [] droppedOnline = null;

        private boolean flipVertically;

        /**
         * Receives progress from doExtract and the final "Fail" or "Success" from
         * extractMpegFrames; extractMpegFrames stores it before doExtract can call it.
         */
        ProcessingCallback mExtractionFinishedCallback;

        // name of the lansator entry being processed
        private String lansatorEntry;

        // frames flagged as dropped by stabilization
        BoolVec droppedByStabilization;

        // transformation parameters passed on to appended frames when frame dropping is enabled
        TransformationParametersVec transformationParametersVec;

        // mesh data forwarded with progress updates
        VisualizationMeshStorage meshData;

        // count of consecutive decoder output timeouts
        int numberOfAttempts = 0;

        /**
         * At the end of a failed doExtract an existing file here is deleted; a successful run sets
         * it back to null.
         */
        File outputFile;

        // set when the decoder reports an unknown color format for the first time
        private boolean mImageUploadPending = false;

        // true when dealing with local file
        private boolean isLocalLansator = false;

        /**
         * Copy of the most recent decoder output buffer, handed to the output surface.
         */
        private ByteBuffer mImageBuffer = null;

        int encodedFrameNumber = 0;

        // true while frames are being appended to the mjpeg stream
        boolean writingInProgress = false;

        boolean mUploadInProgress = false;

        // mime + resolution video format
        MediaFormat mCurrentMediaFormat = null;

        private Context context = null;

        // guards access to the progress files
        private static Object fileIOLock = new Object();

        /**
         * Returns the last saved progress, or -1 if none was saved.
         * @param path
         * @return
         */
        private static int readLastProgress(String path){
                // The lock is static, so every instance shares it, and saveProgressToFile holds
                // the same lock while writing, so a read never sees a half-written value.
                synchronized (fileIOLock){
                        // The progress file is the given path plus ".prog", so "dir/idx" is read
                        // from "dir/idx.prog".
                        File file = new File(path + ".prog");
                        if(file.exists()){
                                try{
                                        FileInputStream fin = new FileInputStream(file);
                                        DataInputStream rof = new DataInputStream(fin);
                                        try {
                                                // Reads the first four bytes as a big-endian int; a
                                                // file shorter than that throws, is logged below,
                                                // and the method returns -1.
                                                return rof.readInt();
                                        } finally {
                                                rof.close();
                                        }
                                } catch (Exception e) {
                                        DLog.printErrorWithStackTrace(e);
                                }
                        }
                        return -1;
                }
        }

        /**
         * Saves progress to file, never lowering the stored value.
         * @param progress
         * @param path
         */
        static void saveProgressToFile(int progress, String path){
                // Java monitors are reentrant, so the nested readLastProgress call takes this lock
                // again without blocking, keeping the read, compare and write as one step for all
                // callers.
                synchronized (fileIOLock){
                        File file = new File(path + ".prog");

                        // Read, compare, and write to the file
                        int tempProgress = readLastProgress(path);
                        // Keeps the larger value, so progress never goes back: stored 40 and new
                        // 30 writes 40. With no file the stored value is -1, so any progress of -1
                        // or more is written as given.
                        progress = (progress > tempProgress) ? progress : tempProgress;

                        try {
                                // Opening a FileOutputStream truncates the file, so only the
                                // single int remains; a failed write is only logged.
                                FileOutputStream fos = new FileOutputStream(file);
                                DataOutputStream rof = new DataOutputStream(fos);
                                rof.writeInt(progress);
                                rof.flush();
                                rof.close();
                        }catch (Exception e){
                                DLog.printErrorWithStackTrace(e);
                        }
                }
        }

        /**
         * Selects the video track, if any.
         * @param extractor the extractor to use
         * @return the track index, or -1 if no video track is found.
         */
        private int selectTrack(MediaExtractor extractor) {
                // Select the first video track we find, ignore the rest.
                int numTracks = extractor.getTrackCount();
                for (int i = 0; i < numTracks; i++) {
                        MediaFormat format = extractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        if (mime.startsWith("video/")) {
                                return i;
                        }
                }

                // -1 means no video track; both callers then fall back to track 0 without creating
                // a decoder.
                return -1;
        }

        /**
         * Attempts to determine the MediaFormat which will be returned from the decoder.
         * If successful, the MediaFormat is saved. Otherwise no action is taken.
         */
        private MediaFormat getDecoderOutputFormat(String inputFilename){
                // A format stored earlier in the hardware layer is returned at once, so the test
                // decode below only runs while the layer holds no format.
                if(HardwareAbstractionLayer.getInstance().getMediaFormat() != null) {
                        DLog.d(TAG, "getDecoderOutputFormat - format already known");
                        return HardwareAbstractionLayer.getInstance().getMediaFormat();
                } else {
                        DLog.d(TAG, "Running test to determine format.");
                }
                File inputFile = new File(inputFilename);   // must be an absolute path

                MediaExtractor extractor = new MediaExtractor();
                try {
                        extractor.setDataSource(inputFile.toString());
                } catch (IOException e) {
                        DLog.e(TAG, "Could not extract: " + inputFile.toString());
                        DLog.w(TAG, e.getMessage());
                        DLog.printErrorWithStackTrace(e);
                }
                int trackIndex = selectTrack(extractor);
                MediaCodec decoder = null;
                if (trackIndex < 0) {
                        // no video track: fall back to the first track without a decoder
                        trackIndex = 0;
                } else {
                        extractor.selectTrack(trackIndex);
                        String mime = extractor.getTrackFormat(trackIndex).getString(MediaFormat.KEY_MIME);
                        try {
                                decoder = MediaCodec.createDecoderByType(mime);
                        } catch (IOException e) {
                                DLog.w(TAG, e.getMessage());
                                DLog.printErrorWithStackTrace(e);
                        }
                }

                // With no decoder, because there is no video track or creation failed, the probe
                // releases the extractor and returns null.
                if (decoder == null) {
                        extractor.release();
                        return null;
                }
                MediaFormat format = extractor.getTrackFormat(trackIndex);
                // Configured with no surface, because the probe only needs output status codes,
                // not rendered frames.
                decoder.configure(format, null, null, 0);
                decoder.start();

                ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
                ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean sawInputEOS = false;
                boolean sawOutputEOS = false;
                int outputIterations = 0;
                while (!sawOutputEOS) {
                        if (!sawInputEOS) {
                                // Waits at most 10 ms (10000 µs) for a free input buffer; if none
                                // is free, this iteration only polls output.
                                int inputBufIndex = decoder.dequeueInputBuffer(10000);
                                if (inputBufIndex >= 0) {
                                        ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                                        int chunkSize = extractor.readSampleData(inputBuf, 0);
                                        // A negative size from readSampleData means no samples
                                        // remain, so an empty buffer carries the end-of-stream
                                        // flag and no more input is queued.
                                        if (chunkSize < 0) {
                                                // End of stream -- send empty frame with EOS flag set.
                                                decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                                sawInputEOS = true;
                                        } else {
                                                if (extractor.getSampleTrackIndex() != trackIndex) {
                                                        DLog.w(TAG,"WEIRD: got sample from track " +
                                                                extractor.getSampleTrackIndex() + ", expected " + trackIndex);
                                                }
                                                long presentationTimeUs = extractor.getSampleTime();

                                                decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                                                        presentationTimeUs, 0 /*flags*/);
                                                extractor.advance();
                                        }
                                }
                        }

                        if (!sawOutputEOS) {
                                int decoderStatus = decoder.dequeueOutputBuffer(info, 10000);
                                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                        // Counts every 10 ms timeout, not only consecutive ones,
                                        // so the 101st ends the probe after about one second of
                                        // waiting in total and the method returns null.
                                        outputIterations++;
                                        if (outputIterations > 100) {
                                                sawOutputEOS = true;
                                        }
                                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                        decoderOutputBuffers = decoder.getOutputBuffers();
                                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                        // The first format change is the result: it is kept in
                                        // mCurrentMediaFormat and returned once the codec and
                                        // extractor are released.
                                        mCurrentMediaFormat = decoder.getOutputFormat();
                                        // success!
                                        releaseProbe(extractor, decoder);
                                        return mCurrentMediaFormat;
                                }
                        }
                }
                releaseProbe(extractor, decoder);
                return null;
        }

        /**
         * Stops the decoder before releasing it, then releases the extractor; both callers reach
         * it only after decoder.start().
         */
        private void releaseProbe(MediaExtractor extractor, MediaCodec decoder) {
                decoder.stop();
                decoder.release();
                extractor.release();
        }

        /**
         * Scans the system features for the entry with a null name, which carries the GL ES
         * version, and returns its major number; an undefined version or no such entry gives 1.
         */
        private static int getVersionFromPackageManager(Context context) {
                PackageManager packageManager = context.getPackageManager();
                FeatureInfo[] featureInfos = packageManager.getSystemAvailableFeatures();
                if (featureInfos != null && featureInfos.length > 0) {
                        for (FeatureInfo featureInfo : featureInfos) {
                                // Null feature name means this feature is the open gl es version feature.
                                if (featureInfo.name == null) {
                                        if (featureInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED) {
                                                return getMajorVersion(featureInfo.reqGlEsVersion);
                                        } else {
                                                return 1; // Lack of property means OpenGL ES version 1
                                        }
                                }
                        }
                }
                return 1;
        }

        /** Extracts the major version from a packed GL ES version. */
        private static int getMajorVersion(int glEsVersion) {
                // reqGlEsVersion packs the major version in the high 16 bits and the minor version
                // in the low 16, so 0x00030001 gives 3.
                return ((glEsVersion & 0xffff0000) >> 16);
        }

        /**
         * Runs the decode loop on a started, configured decoder: each pass queues at most one
         * input chunk and takes at most one output status. Decoded frames beyond the saved
         * progress go to outputSurface.appendFrame. Returns true on a clean end of stream and
         * false on output timeout or a failed legacy surface wait, and finishes the surface on
         * every path that returns.
         */
        boolean doExtract(MediaExtractor extractor, int trackIndex, MediaCodec decoder,
                          CodecOutputSurface outputSurface, String inputFileName) throws IOException, InterruptedException {
                // 100 ms per dequeue wait, used for both input and output buffers.
                final int TIMEOUT_USEC = 100000;
                ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
                ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                int inputChunk = 0;
                int decodeCount = 0;
                int encodeCount = 0;
                int stabilizationIndex = 0;
                long frameSaveTime = 0;

                boolean outputDone = false;
                boolean inputDone = false;
                boolean failure = false;
                int progressCounter = 0;
                numberOfAttempts = 0;

                // Saved progress for this mjpeg's index file. Frames whose encodeCount is not
                // above it are decoded but not appended; -1 (no progress file) means every frame
                // is appended.
                int pixelProgress = readLastProgress(mFilesDir + File.separator +
                        indexFilename);
                while (!outputDone) {
                        int totalFrames = (inputChunk + decodeCount) > pixelProgress*2 ? (inputChunk + decodeCount) : pixelProgress*2;

                        if(!inputDone){
                                // report input progress
                                if (inputChunk % 7 == 0 && inputChunk > 0){//each 7th
                                        // The check runs before an input buffer is taken, so when
                                        // no buffer is free the same multiple of 7 can be reported
                                        // on several passes; the second argument is a fixed 100.
                                        mExtractionFinishedCallback.onProgress(inputChunk + decodeCount, 100, lansatorEntry);
                                }

                                int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                                if (inputBufIndex >= 0) {
                                        ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                                        int chunkSize = extractor.readSampleData(inputBuf, 0);
                                        if (chunkSize < 0) {
                                                // Ends the input side only; the output side keeps
                                                // draining until the decoder returns the
                                                // end-of-stream flag.
                                                decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                                inputDone = true;
                                        } else {
                                                if (extractor.getSampleTrackIndex() != trackIndex) {
                                                        DLog.w(TAG, "WEIRD: got sample from track " +
                                                                extractor.getSampleTrackIndex() + ", expected " + trackIndex);
                                                }
                                                long presentationTimeUs = extractor.getSampleTime();
                                                decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                                                        presentationTimeUs, 0);
                                                // Counts only queued data chunks, not the
                                                // end-of-stream buffer, and serves as the total in
                                                // later progress reports.
                                                inputChunk++;
                                                extractor.advance();
                                        }
                                }
                        }

                        if (!outputDone) {
                                int decoderStatus = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
                                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                        // A decoded buffer resets this count; timeouts do not.
                                        // After 25 consecutive output timeouts of 100 ms, roughly
                                        // 2.5 s, extraction ends as a failure. The count is
                                        // reset at the start of each run.
                                        numberOfAttempts++;
                                        if(numberOfAttempts > 25) { // give it all up after repeated timeouts
                                                outputDone = true;
                                                failure = true;
                                        }
                                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                        decoderOutputBuffers = decoder.getOutputBuffers();
                                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                        // The decoder's announced format replaces the container
                                        // track format and is stored in the hardware layer;
                                        // appendFrame receives this format from here on.
                                        mCurrentMediaFormat = decoder.getOutputFormat();
                                        HardwareAbstractionLayer.getInstance().setMediaFormat(mCurrentMediaFormat);
                                        if (HardwareAbstractionLayer.getInstance().sawUnknownColorFormatForFirstTime()) {
                                                // Set only when the hardware layer reports an
                                                // unknown color format for the first time; nothing
                                                // in this class clears it.
                                                mImageUploadPending = true;
                                        }
                                } else if (decoderStatus >= 0) {
                                        numberOfAttempts = 0;

                                        // The end-of-stream buffer ends the loop after this pass;
                                        // if it has size 0, doRender is false and it is neither
                                        // rendered nor counted as a frame.
                                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                                outputDone = true;
                                        }
                                        boolean doRender = (info.size != 0);
                                        if(doRender && !useLegacyPath){
                                                // The buffer path copies the valid region from
                                                // offset to offset plus size into an array from
                                                // LansatorBufferManager. The copy must happen before
                                                // releaseOutputBuffer, because after that call the
                                                // codec owns the buffer again.
                                                ByteBuffer outputBuffer = decoderOutputBuffers[decoderStatus];
                                                outputBuffer.position(info.offset);
                                                outputBuffer.limit(info.offset + info.size);
                                                mImageBuffer = ByteBuffer.wrap(
                                                        LansatorBufferManager.getInstance().getByteArrayWithSize(info.size, LansatorBufferManager.PROCESSOR_BUFFER)
                                                );
                                                mImageBuffer.put(outputBuffer);
                                                // Rewinds so the surface reads the copy from
                                                // position 0.
                                                mImageBuffer.rewind();
                                        }
                                        // On the legacy path the true render flag sends the frame
                                        // to the decoder's output surface, where awaitNewImage
                                        // waits for it; zero-size buffers are released without
                                        // rendering.
                                        decoder.releaseOutputBuffer(decoderStatus, doRender);
                                        if (doRender) {
                                                // On the legacy path, the frame must arrive on the
                                                // surface before it can be drawn. A failed wait
                                                // finishes the surface as a failure and aborts
                                                // the extraction.
                                                if (useLegacyPath && !outputSurface.awaitNewImage()) {
                                                        // something went wrong
                                                        outputSurface.finish(true, mFilesDir + File.separator + mjpegFilename, isLocal);
                                                        writingInProgress = false;
                                                        return false;
                                                }
                                                long startTime = System.nanoTime();


                                                Bitmap bmap = null;
                                                boolean keepFrame = true;
                                                // Frames at or below the saved progress are only
                                                // counted: bmap stays null, nothing is appended and
                                                // keepFrame stays true. Example: with saved progress
                                                // 5, frames 0 to 5 are skipped and frame 6 is the
                                                // first appended.
                                                if(encodeCount > pixelProgress) {
                                                        if (useLegacyPath) {
                                                                outputSurface.drawImage(true);
                                                        }
                                                        // skip frames dropped by stabilization
                                                        if(dropFramesEnabled){
                                                                try{
                                                                        // make sure that the index is within array limit
                                                                        if (stabilizationIndex < droppedByStabilization.size()) {
                                                                                if (droppedByStabilization.get(stabilizationIndex)) {
                                                                                        keepFrame = false;
                                                                                }
                                                                                stabilizationIndex++;
                                                                        }
                                                                } catch (Exception e) {
                                                                        DLog.printErrorWithStackTrace(e);
                                                                        // A lookup that throws keeps the frame rather than
                                                                        // dropping it.
                                                                        keepFrame = true;
                                                                }
                                                        }

                                                        // writingInProgress is only raised while outputFile
                                                        // is null, and is set to false again when extraction
                                                        // ends either way.
                                                        if(outputFile == null)
                                                                writingInProgress = true;

                                                        if(dropFramesEnabled) {
                                                                // stabilizationIndex - 1 is the position just
                                                                // checked in droppedByStabilization, so appendFrame
                                                                // gets the index that the keep or drop decision
                                                                // used. keepFrame is passed on rather than acted on
                                                                // here, so a dropped frame still reaches
                                                                // appendFrame.
                                                                bmap = outputSurface.appendFrame(mFilesDir + File.separator + mjpegFilename,
                                                                        keepFrame, stabilizationIndex - 1, transformationParametersVec, global_scale, flipVertically, mImageBuffer, mFilesDir, mCurrentMediaFormat, useLegacyPath);
                                                        } else {
                                                                // Without frame dropping, the frame is indexed by
                                                                // encodeCount and no transformation parameters or
                                                                // scale (0) are passed.
                                                                bmap = outputSurface.appendFrame(mFilesDir + File.separator + mjpegFilename,
                                                                        keepFrame, encodeCount, null, 0, flipVertically, mImageBuffer, mFilesDir, mCurrentMediaFormat, useLegacyPath);
                                                        }
                                                }

                                                // The else below belongs to the bmap check: a
                                                // non-null bitmap is reported only when meshData is
                                                // set, and a null bitmap (a frame at or below saved
                                                // progress) reports counts only. Reports come on
                                                // every third kept frame, at progressCounter 0, 3, 6
                                                // and so on.
                                                if(keepFrame && progressCounter % 3 == 0)
                                                        if(bmap != null) {
                                                                if (meshData != null) {
                                                                        // Mesh data goes with the bitmap only while
                                                                        // encodeCount is within the mesh's frame list;
                                                                        // beyond it, the bitmap is sent with a null mesh.
                                                                        if (encodeCount < meshData.getFrames().size()) {
                                                                                mExtractionFinishedCallback.onProgress(decodeCount, inputChunk, lansatorEntry, bmap, meshData, encodeCount);
                                                                        } else {
                                                                                mExtractionFinishedCallback.onProgress(decodeCount, inputChunk, lansatorEntry, bmap, null, encodeCount);
                                                                        }
                                                                }

                                                        } else {
                                                                mExtractionFinishedCallback.onProgress(decodeCount, inputChunk, lansatorEntry);
                                                        }

                                                // Dropped frames do not advance progressCounter, so
                                                // the every-third spacing counts kept frames only.
                                                progressCounter = keepFrame ? (progressCounter + 1) : progressCounter;

                                                long stopTime = System.nanoTime();
                                                // Adds up the nanoseconds spent on each rendered
                                                // frame, measured from after the legacy wait.
                                                frameSaveTime += stopTime - startTime;
                                                // Both counters advance once per rendered buffer,
                                                // including skipped and dropped frames.
                                                ++encodeCount;
                                                decodeCount++;
                                        }
                                }
                        }
                }

                // A timeout reaches this point with failure set to true, and the surface is
                // finished as a failure.
                outputSurface.finish(failure, mFilesDir + File.separator + mjpegFilename, isLocal);
                writingInProgress = false;
                if(!failure) {
                        outputFile = null;
                        // On success outputFile is set to null, and a final report with equal
                        // counts (inputChunk of inputChunk) marks completion.
                        mExtractionFinishedCallback.onProgress(inputChunk, inputChunk, lansatorEntry);
                } else {
                        if(failure && outputFile != null && outputFile.exists()) {
                                // On failure an existing outputFile is deleted, so no partial
                                // output stays under that name.
                                outputFile.delete();
                        }
                }

                // False is returned when the legacy surface wait fails or extraction ends by
                // timeout; the caller then reports the failure through the callback.
                return !failure;
        }

        /**
         * Decodes the source video of an entry and appends its frames to the mjpeg stream.
         */
        public void extractMpegFrames(Context context,
                                      String filesDirectory,
                                      String workingFolder,
                                      String cirSource,
                                      String mjpegFileName,
                                      String indexFileName,
                                      BoolVec droppedFrames,
                                      TransformationParametersVec transformationParametersVec,
                                      VisualizationMeshStorage optionalMeshData,// optional
                                      LansatorClass inputLansator,
                                      float scaleFactor,
                                      boolean flipVertically,
                                      boolean usePreSetFileName,
                                      ProcessingCallback processingFinishedCallback) throws FileNotFoundException {

                // Declared before the try so that the cleanup after it can release whatever was
                // created before an exception.
                MediaCodec decoder = null;
                MediaExtractor extractor = null;
                CodecOutputSurface outputSurface = null;
                String sourceFile = null;

                this.context = context;

                this.lansatorEntry = workingFolder;

                this.indexFilename = indexFileName;
                this.mjpegFilename = mjpegFileName;

                boolean failed = false;

                this.mExtractionFinishedCallback = processingFinishedCallback;

                File inputFile = null;

                try {
                        // A non-null droppedFrames turns on local mode with frame dropping and
                        // stores the transform data; a null leaves these fields as this instance
                        // already holds them.
                        if (droppedFrames != null) {
                                isLocalLansator = true;// input file is deleted after successful processing
                                dropFramesEnabled = true;
                                isLocal = true;
                                this.droppedByStabilization = droppedFrames;
                                this.transformationParametersVec = transformationParametersVec;
                                this.global_scale = scaleFactor;
                                this.flipVertically = flipVertically;
                        }
                        this.meshData = optionalMeshData;

                        // With usePreSetFileName the files directory is used as given; otherwise
                        // the working folder is appended. Example: "/d", "e1" and false give
                        // mFilesDir "/d/e1" and, for cirSource "src.mp4", source "/d/e1/src.mp4".
                        mFilesDir = filesDirectory + (usePreSetFileName ? "" : (File.separator +  workingFolder));
                        sourceFile = mFilesDir + File.separator + cirSource;

                        inputFile = new File(sourceFile);   // must be an absolute path
                        // The MediaExtractor error messages aren't very useful.  Check to see if the input
                        // file exists so we can throw a better one if it's not there.
                        if (!inputFile.canRead()) {
                                DLog.e(TAG, "Unable to read: " + inputFile.toString());
                                // Thrown inside the try, so the catch below turns it into a "Fail"
                                // callback instead of passing it to the caller.
                                throw new FileNotFoundException("Unable to read " + inputFile);
                        }

                        // Gets the decoder output format, by probing or from the hardware layer,
                        // stores it in the layer (null if the probe failed), and only then asks
                        // the layer which processing path to use.
                        MediaFormat decoderOutputFormat = getDecoderOutputFormat(inputFile.getAbsolutePath());
                        HardwareAbstractionLayer.getInstance().setMediaFormat(decoderOutputFormat);
                        useLegacyPath = HardwareAbstractionLayer.getInstance().useRGBAProcessingPath();
                        DLog.d(TAG, "useLegacyPath: " + useLegacyPath + " format: " + decoderOutputFormat);

                        extractor = new MediaExtractor();
                        extractor.setDataSource(inputFile.getAbsolutePath());

                        int trackIndex = selectTrack(extractor);

                        if (trackIndex < 0) {
                                // no video track: fall back to the first track without a decoder
                                trackIndex = 0;
                        } else {
                                extractor.selectTrack(trackIndex);
                                String mime = extractor.getTrackFormat(trackIndex).getString(MediaFormat.KEY_MIME);
                                decoder = MediaCodec.createDecoderByType(mime);
                        }

                        // Width and height come from the container's track format, before the
                        // decoder reports its own output format.
                        mCurrentMediaFormat = extractor.getTrackFormat(trackIndex);

                        int width = mCurrentMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                        int height = mCurrentMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                        outputSurface = new CodecOutputSurface(context, width,height, useLegacyPath);

                        // The index path passed to init is built the same way as mFilesDir plus
                        // the index file name, so it matches the progress path doExtract reads.
                        outputSurface.init(workingFolder, filesDirectory + (usePreSetFileName ? "" : (File.separator +  workingFolder)) + File.separator + indexFileName);

                        // configure decoder to render results
                        if (useLegacyPath) {
                                DLog.i(TAG, "configure decoder to use output surface");
                                // On the legacy path decoded frames are rendered to the surface;
                                // the other branch gives no surface, so doExtract copies the
                                // output buffers.
                                decoder.configure(mCurrentMediaFormat, outputSurface.getSurface(), null, 0);
                        } else {
                                DLog.i(TAG, "configure decoder to return output buffers");
                                decoder.configure(mCurrentMediaFormat, null, null, 0);
                        }

                        decoder.start();
                        // A false result (timeout or failed legacy wait) marks the run failed;
                        // doExtract has already finished the surface.
                        if(!doExtract(extractor, trackIndex, decoder, outputSurface, sourceFile)){
                                failed = true;
                        }
                } catch(Exception e){
                        DLog.printErrorWithStackTrace(e);
                        DLog.e(TAG, "extractMpegFrames failed. Exception caught: " + e.toString());
                        failed = true;
                        // Finishes the surface as failed because an exception can leave doExtract
                        // before it calls finish; errors from finish itself are only logged.
                        if (outputSurface != null) {
                                try {
                                        outputSurface.finish(true, mFilesDir + File.separator + mjpegFilename, isLocal);
                                } catch (Exception fe) {
                                        DLog.printErrorWithStackTrace(fe);
                                }
                        }
                }

                // delete the local file
                if(isLocalLansator && !failed) {
                        // Runs only after a successful run; a failed run keeps its source file.
                        if(inputFile != null && inputFile.exists()) {
                                inputFile.delete();
                        }
                }

                // The decoder, extractor and output surface are released whether extraction
                // succeeded or failed.
                if (decoder != null) {
                        decoder.stop();
                        decoder.release();
                }

                if (extractor != null) {
                        extractor.release();
                }

                if (outputSurface != null) {
                        outputSurface.release();
                }

                // mark buffer for GC
                mImageBuffer = null;

                // The callback gets "Fail" or "Success" together with the working folder; on
                // success a local run also removes the source slice, which has the same path as
                // inputFile.
                if(failed) {
                        this.mExtractionFinishedCallback.onProcessingFinished("Fail", workingFolder);
                } else {
                        if(isLocal) {
                                // delete the source slice that was used for this
                                deleteProcessedSlice(sourceFile);
                        }
                        this.mExtractionFinishedCallback.onProcessingFinished("Success", workingFolder);
                }
        }

        private void deleteProcessedSlice(String sourceFile) {
                // A missing file is not an error here.
                File f = new File(sourceFile);
                if(f.exists()) {
                        f.delete();
                }
        }

        /**
         * Reads the processing indicator file in the folder and returns its first four bytes as a
         * big-endian int, so bytes 00 00 01 02 give 258. A missing file, a file shorter than four
         * bytes or a read error gives 0.
         */
        public int isLansatorCorrupted(String lansatorFolder) {
                int requiredIterations = 0;

                String processingInfoFile = lansatorFolder + File.separator + GlobalConstants.g_PROCESSING_INDICATOR_FILE;
                File processingFile = new File(processingInfoFile);
                if(processingFile.exists()) {
                        try {
                                RandomAccessFile rof = new RandomAccessFile(processingInfoFile, "r");
                                try {
                                byte[] bytes = new byte[(int)rof.length()];
                                rof.read(bytes);
                                int readIterations = 0;
                                // Each byte is shifted into place and masked, which removes the
                                // sign extension of negative bytes before the OR.
                                readIterations |= (bytes[0]<<24)&0xff000000;
                                readIterations |= (bytes[1]<<16)&0x00ff0000;
                                readIterations |= (bytes[2]<<8)&0x0000ff00;
                                readIterations |= (bytes[3]<<0)&0x000000ff;
                                requiredIterations = readIterations;

                                } finally {
                                        rof.close();
                                }

                        } catch (Exception e) {
                                DLog.printErrorWithStackTrace(e);
                        }
                }

                return requiredIterations;
        }

        public void testExtractMpegFrames() throws Throwable {
                // Hands this processor to ExtractMpegFramesWrapper.runTest.
                ExtractMpegFramesWrapper.runTest(this);
        }

}
