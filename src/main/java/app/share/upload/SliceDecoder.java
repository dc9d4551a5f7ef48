/*
 * Decodes the input video into frames and writes them into a series of slice output files, one per
 * entry of the slices list. decodeSlice starts a SliceFrameDecoder thread that runs the codec loop
 * and hands bitmaps over through two alternating slots (frameBuffers/frameReady), each with its
 * own semaphore. The shared lock lets the consumer wake the producer after taking a frame. The
 * consumer processes and renders each frame and reports progress, closing one slice file and
 * opening the next once a slice's end frame is passed. The filter graph is switched off for the
 * frame loop and restored on every return after that.
 */
package app.share.upload;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import app.filter.node.FilterGraph;
import app.image.processing.scheduler.SliceTask;
import app.image.processing.scheduler.TaskOptions;

import beltevik.vislib.Lansator;
import beltevik.vislib.LansatorSlice;
import beltevik.vislib.LansatorSliceVec;

import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Semaphore;

public class SliceDecoder extends SliceTaskBase {
    public static final String TAG = SliceDecoder.class.getSimpleName();

    public MediaCodec decoder;

    /**
     * Returns 1 when the frame range finishes uncancelled, -1 on extractor, decoder, cancel or
     * missing-frame failures, and 0 when a slice output file can't be opened.
     */
    public final int decodeSlice(File inputVideo) {
        int sliceIndex = this.sliceIndex;
        int exitStatus = 1;
        LansatorSlice slice = slices.get(sliceIndex);
        // Absolute frame position, compared with the current slice's end frame to tell when the
        // slice is done.
        int processedFrames = slice.getStart_frame();
        int sliceFrameCounter = 0;
        if (!openOutput(fileProvider.getSliceFile(sliceIndex).getAbsolutePath())) {
            return 0;
        }
        cancelled = false;

        int startFrame = this.startFrame;
        // A negative endFrame means up to the last processed frame; for example, 300 processed
        // frames give endFrame 299. The same value is handed to the producer as its frame bound.
        int endFrame = this.endFrame < 0 ? lansator.getNumberOfProcessedFrames() - 1 : this.endFrame;
        int totalFrames = endFrame;
        // One semaphore per buffer slot, starting with zero permits, so the consumer blocks until
        // the producer fills that slot.
        Semaphore[] frameS = {new Semaphore(0), new Semaphore(0)};
        int n = 0;
        // Released by the producer after its teardown; waiting on it lets the cancel path and the
        // normal end return only after the codec and extractor are released.
        Semaphore doneS = new Semaphore(0);
        Object lock = new Object();
        Matrix mtx = new Matrix();
        mtx.preScale(1.0f, -1.0f);
        android.media.MediaExtractor extractor = new android.media.MediaExtractor();

        try {
            extractor.setDataSource(inputVideo.getAbsolutePath());
        } catch (IOException e) {
            AppUtils.logError(TAG, e.getMessage());
            closeOutput();
            extractor.release();
            return -1;
        }

        int trackCount = extractor.getTrackCount();
        if (renderer != null) {
            renderer.prepare();
        }

        // Only the first track whose MIME starts with "video" is used: it gets YUV420 semi-planar
        // output requested, and the search stops there even if codec creation failed.
        for (int i = 0; i < trackCount; ++i) {
            MediaFormat mf = extractor.getTrackFormat(i);

            String mime = mf.getString(MediaFormat.KEY_MIME);
            if (mime == null || !mime.startsWith("video")) {
                continue;
            }
            extractor.selectTrack(i);
            mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            try {
                decoder = MediaCodec.createDecoderByType(mime);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (decoder != null) decoder.configure(mf, null, null, 0);
            break;
        }
        // No video track, or no decoder could be created, so there is nothing to decode.
        if (decoder == null) {
            closeOutput();
            extractor.release();
            return -1;
        }
        // The producer starts the codec itself, so the codec must be configured before this thread
        // starts.
        Thread t = new Thread(
                new SliceFrameDecoder(this, lock, totalFrames, extractor, startFrame, frameS, doneS),
                "SlicerFCFilters");
        t.start();
        // Saved so each later return can restore the graph's previous state.
        Boolean preFilters = filterGraph.enabled;
        filterGraph.enabled = false;
        do {

            while (startFrame <= endFrame) {
                if (cancelled) {
                    closeOutput();
                    filterGraph.enabled = preFilters;
                    return -1;
                }
                //Validate task in case session told us to stop
                //via flag in process options
                if (((SliceTask) task).stopRequested) running = false;
                //If we get interrupted, stop
                if (!running) {
                    // Stop path: flushes pending output, marks the run cancelled and wakes the
                    // producer from lock.wait(), so it sees running is false and tears down.
                    AppUtils.logInfo(TAG, "stopEncoding");
                    this.sliceIndex = sliceIndex;
                    flushOutput(true);
                    cancelled = true;
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
                // Waits for the producer's teardown before closing the output, so the codec is
                // stopped first.
                if (cancelled) {
                    try {
                        doneS.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    closeOutput();
                    filterGraph.enabled = preFilters;
                    return -1;
                }
                // Blocks until the producer fills slot n or ends. Interrupts don't end the wait.
                frameS[n].acquireUninterruptibly();

                if ( frameReady[n] ) {
                    this.currentFrame = frameBuffers[n];
                } else {
                    // A permit without a ready frame means the producer ended before endFrame.
                    this.currentFrame = null;
                }

                if ( currentFrame == null ) {
                    AppUtils.logError(TAG, "Got semaphore but no buffer");
                    closeOutput();
                    filterGraph.enabled = preFilters;
                    return -1;
                }
                frameProcessor.process(currentFrame);
                // The slot is cleared and the index flips 0,1,0,… in the same order the producer
                // fills slots; notifyAll then lets the producer, waiting after its hand-off,
                // decode the next frame.
                frameReady[n] = false;
                n ^= 1;
                synchronized (lock) {
                    lock.notifyAll();
                }
                // Presentation time in nanoseconds at 15 frames per second; for example, frame 30
                // gives 2,000,000,000 (2 s).
                renderer.setTimestamp((long) (startFrame * 1000000000L / 15.0));

                renderer.flush();
                sliceFrameCounter++;
                startFrame++;
                processedFrames++;
                //notify the task's status
                if (progressNotifier != null) {
                    // processedFrameCount runs across all slices, unlike sliceFrameCounter, and is
                    // measured against the processed-frame total.
                    progressNotifier.notifyProgress(++processedFrameCount, lansator.getNumberOfProcessedFrames());
                }

                // A slice is finished once the absolute frame passes its end frame. For example, a
                // slice ending at 99 finishes after frame 99 is rendered, when processedFrames
                // becomes 100.
                if (processedFrames > slice.getEnd_frame()) {
                    cancelled = false;
                    int nextSlice = sliceIndex + 1;
                    if (nextSlice < slices.size()) {
                        // Closing a slice file and announcing it happen under the class-wide
                        // SliceMonitor lock, so they don't interleave with other holders of that
                        // lock.
                        synchronized (SliceMonitor.class) {
                            flushOutput(true);
                            closeOutput();
                            progressNotifier.notifyComplete(sliceIndex);
                        }
                        sliceFrameCounter = 0;
                        slice = slices.get(nextSlice);
                        if (nextSlice < slices.size()) {
                            // The next slice file is opened and the renderer prepared before any
                            // more frames are rendered into it.
                            if ( !openOutput(fileProvider.getSliceFile(nextSlice).getAbsolutePath())) {
                                filterGraph.enabled = preFilters;
                                return 0;
                            }
                            if ( renderer != null ) {
                                renderer.prepare();
                            }
                        }
                        sliceIndex = nextSlice;
                        // continue re-enters the frame loop, not the outer do-while, so decoding
                        // carries on into the new slice.
                        continue;
                    }
                    // Last slice: besides closing the output, the bitmaps in both slots are
                    // recycled and the slot arrays dropped.
                    synchronized (SliceMonitor.class) {
                        flushOutput(true);
                        closeOutput();
                        currentFrame = null;
                        for ( Bitmap bm : frameBuffers ) {
                            if ( bm != null ) {
                                bm.recycle();
                            }
                        }
                        frameBuffers = null;
                        frameReady = null;
                        progressNotifier.notifyComplete(sliceIndex);
                    }
                } else if (sliceFrameCounter % 2 == 0 && sliceFrameCounter > 0) {
                    flushOutput(false);
                }
            }
            filterGraph.enabled = preFilters;
            try {
                // Waits for the producer to release doneS after teardown, so the decoder and
                // extractor are released before returning.
                doneS.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!cancelled) exitStatus = 1;
            else exitStatus = -1;

        } while (false);
        return exitStatus;
    }

    public SliceDecoder(LansatorSource source, LansatorSliceVec vecSlices, int maxSliceLength, ProgressNotifier progressNotifier,
                        Lansator lansator, FilterGraph filterGraph, TaskOptions taskOptions, int processedFrames, int sliceIndex, int startFrame,
                        int endFrame) {

        // All state goes to SliceTaskBase; nothing is opened until decodeCurrentSlice runs.
        super(source, vecSlices, maxSliceLength, progressNotifier, lansator, filterGraph, taskOptions, processedFrames, sliceIndex, startFrame, endFrame);
    }


    @Override
    public int decodeCurrentSlice() {
        int exitStatus = 1;
        File sliceFile = fileProvider.getInputFile();

        if (sliceFile.exists()) {
            exitStatus = decodeSlice(sliceFile);
        } else {
            exitStatus = -1;
        }
        return exitStatus;
    }
}
