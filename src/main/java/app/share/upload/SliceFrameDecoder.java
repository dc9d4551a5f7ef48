/*
 * Runs as the producer thread for SliceDecoder. It feeds extractor samples into the owner's
 * MediaCodec and turns each decoded output at or after startFrame into a Bitmap in one of two
 * alternating slots of the owner, releasing that slot's semaphore. After each hand-off it waits on
 * lock until the consumer notifies, so decoding advances in step with consumption. The lock is
 * held for the whole loop and released only inside wait().
 */
package app.share.upload;

import android.media.Image;
import android.media.MediaCodec;

import com.beltevik.sdk.camera.util.ColorHelper;

import app.util.AppUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import org.mtnwrw.pdqimg.ConversionService;
import org.mtnwrw.pdqimg.PDQImage;

public class SliceFrameDecoder implements Runnable {
    public final Semaphore[] frameSemaphores;
    public final Semaphore doneSemaphore;
    public final SliceDecoder owner;
    public final Object lock;
    /**
     * The loop stops once decodedFrames exceeds this, so maxFrames 299 allows 300 non-empty
     * outputs.
     */
    public final int maxFrames;
    public final android.media.MediaExtractor extractor;
    /**
     * Non-empty outputs before this index are decoded and counted but not converted or handed
     * over.
     */
    public final int startFrame;

    @Override
    public void run() {
        try {
            owner.decoder.start();
            // Each dequeue call waits at most 5 ms (5000 µs).
            final long kTimeOutUs = 5 * 1000;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;
            int noOutputCounter = 0;
            // noOutputCounter grows on every pass and resets only on a non-empty output, so 100
            // passes in a row without one end the loop.
            int noOutputCounterLimit = 100;
            int decodedFrames = 0;
            int n = 0;

            synchronized (lock) {
                // Stops when the owner stops running, the codec signals end of stream, output
                // stalls, or decodedFrames passes maxFrames.
                while (owner.running && !sawOutputEOS && noOutputCounter < noOutputCounterLimit && decodedFrames <= maxFrames) {
                    if (!sawInputEOS) {
                        int inputBufIndex = owner.decoder.dequeueInputBuffer(kTimeOutUs);

                        if (inputBufIndex >= 0) {
                            ByteBuffer dstBuf = owner.decoder.getInputBuffer(inputBufIndex);
                            assert dstBuf != null;
                            int sampleSize =
                                    extractor.readSampleData(dstBuf, 0);
                            long presentationTimeUs = 0;

                            // A negative sample size means the extractor has no more samples; an
                            // empty buffer with the end-of-stream flag and time 0 is queued
                            // instead.
                            if (sampleSize < 0) {
                                sawInputEOS = true;
                                sampleSize = 0;
                            } else {
                                presentationTimeUs = extractor.getSampleTime();
                            }

                            owner.decoder.queueInputBuffer(
                                    inputBufIndex,
                                    0,
                                    sampleSize,
                                    presentationTimeUs,
                                    sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                            // The extractor advances only after a real sample, so the next pass
                            // reads the following one.
                            if (!sawInputEOS) {
                                extractor.advance();
                            }
                        }
                    } // !sawInputEOS

                    int res = owner.decoder.dequeueOutputBuffer(info, kTimeOutUs);
                    noOutputCounter++;

                    if (res >= 0) {
                        int outputBufIndex = res;
                        if (info.size > 0) {
                            if (startFrame <= decodedFrames) {
                                Image img = owner.decoder.getOutputImage(outputBufIndex);

                                // An output without an image or planes can't be handed over: the
                                // loop ends, and teardown gives its slot a permit without a frame.
                                if (img != null) {
                                    final Image.Plane[] planes = img.getPlanes();
                                    if (planes != null && planes.length > 0) {
                                        // The image goes through ColorHelper.toNV21 and is wrapped
                                        // as a PDQImage, being closed only after that, then is
                                        // turned into a Bitmap stored in slot n.
                                        ColorHelper.toNV21(img);
                                        PDQImage pdq = PDQImage.createFromImage(img);
                                        img.close();
                                        owner.frameBuffers[n] = ConversionService.convertPDQImageToBitmap(pdq, true, true);

                                        // The ready flag is set before the permit, so the consumer
                                        // that acquires the permit finds the frame; slots
                                        // alternate 0,1,0,… like the consumer's index.
                                        owner.frameReady[n] = true;
                                        frameSemaphores[n].release();
                                        n ^= 1;

                                        // wait() releases lock so the consumer's synchronized
                                        // notifyAll can run; an interrupt ends decoding.
                                        try {
                                            // wait until the consumer has taken the frame
                                            lock.wait();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            // Skipped outputs before startFrame are counted too, so decodedFrames
                            // is the index of the next non-empty output.
                            decodedFrames++;
                            noOutputCounter = 0;
                        }
                        // Every output buffer, whether empty, skipped or converted, goes back to
                        // the codec; the end-of-stream flag is checked after that.
                        owner.decoder.releaseOutputBuffer(outputBufIndex, true /* render */);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            sawOutputEOS = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logError(SliceDecoder.TAG, e.getMessage());
            e.printStackTrace();
        }
        // Teardown and the doneSemaphore release happen even after an exception, so the consumer's
        // doneS.acquire() can return. Both slots get a permit without a ready frame, so a consumer
        // still waiting for a frame wakes when decoding ends early.
        owner.decoder.stop();
        owner.decoder.release();
        extractor.release();
        doneSemaphore.release();
        for (Semaphore s : frameSemaphores) s.release();
    }

    public SliceFrameDecoder(SliceDecoder owner, Object lock, int maxFrames, android.media.MediaExtractor extractor, int startFrame,
                             Semaphore[] frameS, Semaphore doneS) {
        // frameS and doneS come from the owner's decodeSlice, which waits on them.
        this.owner = owner;
        this.lock = lock;
        this.maxFrames = maxFrames;
        this.extractor = extractor;
        this.startFrame = startFrame;
        this.frameSemaphores = frameS;
        this.doneSemaphore = doneS;
    }
}
