/*
 * Runs one background thread that takes processing packets off a bounded queue and sends each
 * slice that has no output files in the cache yet to a LansatorProcessor. After each submission
 * the thread blocks until the processor reports that slice finished. The internal callback wakes
 * that thread through processingLock and passes the result on to the packet's own callback, which
 * is held in parentCallback. The thread starts in the constructor. finish() stops it by clearing
 * running, waking any wait, emptying the queue and offering a poison packet, then nulls the queue
 * so later addToQueue calls do nothing.
 */
package com.beltevik.lansator.feed;

import android.app.Activity;
import android.graphics.Bitmap;

import com.beltevik.lansator.DLog;
import com.beltevik.lansator.LansatorProcessor;
import com.beltevik.lansator.IOHelper;
import com.beltevik.lansator.ProcessingCallback;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import beltevik.vislib.VisualizationMeshStorage;

public class FeedQueueManager implements Runnable {

    private static final String TAG = "FeedQueueManager";
    private static final boolean VERBOSE = false;

    /**
     * Read only when procQ is built below, so the queue holds at most ten waiting packets;
     * changing this field afterwards does not resize the queue.
     */
    private int QUEUE_CAPACITY = 10;

    private BlockingQueue<ProcessingPacket> procQ = new ArrayBlockingQueue<>(QUEUE_CAPACITY);

    LansatorProcessor fp = null;
    /**
     * Packet the queue thread is working on; its callback is copied into parentCallback before the
     * slice is submitted.
     */
    private ProcessingPacket currentProcessingUnit = null;

    /**
     * Monitor shared by run() and the internal callback: run() waits on it after submitting a
     * slice, and the slice-finished callback or finish() notifies it.
     */
    Object processingLock = new Object();

    /**
     * Checked only before each take(), so a thread already blocked in take() needs the poison
     * packet from finish() to leave the loop.
     */
    private boolean running = true;
    /**
     * Replaced from each packet before its slice is submitted; when null, finished slices are not
     * forwarded.
     */
    ProcessingCallback parentCallback = null;

    // Wakes the queue thread when a slice is finished and forwards the result to the parent callback
    private ProcessingCallback callback = new ProcessingCallback() {

        @Override
        public void onProgress(int currentNumber, int totalNumber, String phaseDescription) {}

        @Override
        public void onProgress(int currentNumber, int totalNumber, String phaseDescription, Bitmap bitmap, VisualizationMeshStorage mesh, int currentImageIdx) {}


        @Override
        public void onProgress(int currentNumber, int totalNumber) {

        }

        @Override
        public void onProcessingFinished(String cacheDirectory) {

        }

        // Only this overload wakes the queue thread; the other finish and progress overloads do
        // nothing, so a processor that reports completion any other way leaves run() blocked in
        // wait().
        @Override
        public void onProcessingFinished(String cacheDirectory, int sliceIndex) {

            // notify() must be called while holding the monitor; because run() submits and waits
            // inside the same lock, this block can only enter once wait() has released it.
            synchronized (processingLock) {
                processingLock.notify();
            }

            if (parentCallback != null) {
                if (VERBOSE) DLog.d(TAG, "Notifiying parent callback");
                parentCallback.onProcessingFinished(cacheDirectory, sliceIndex);
            }

        }

        @Override
        public void onProcessingFinished(String cacheDirectory, String identifier) {

        }
    };

    /**
     * The thread is started here, so it is already blocked in take() before any packet is queued.
     */
    FeedQueueManager(Activity activity) {
        fp = new LansatorProcessor(activity, false);
        (new Thread(this)).start();
    }

    /**
     * A slice counts as processed only when both its .mp4 and .index files exist under the app
     * cache directory / cacheDirectory. run() passes the packet's lansatorId as that directory.
     */
    private boolean isSliceProcessed(String cacheDirectory, int sliceIndex) {
        // For sliceIndex 3 these names become lansator_mjpeg_slice3.mp4 and
        // lansator_mjpeg_slice3.index; a slice counts as missing if either file is absent.
        final String sliceMJPEGFilename = "lansator_mjpeg_slice" + sliceIndex + ".mp4";
        final String sliceMJPEGIndexFilename = "lansator_mjpeg_slice" + sliceIndex + ".index";
        boolean sliceReady = true;
        String panoPlaybackPath = IOHelper.getCacheDirectory() + File.separator + cacheDirectory + File.separator + sliceMJPEGFilename;
        String panoIndexPath = IOHelper.getCacheDirectory() + File.separator + cacheDirectory + File.separator + sliceMJPEGIndexFilename;

        if (!(new File(panoPlaybackPath).exists())) {
            sliceReady = false;
        }

        if (!(new File(panoIndexPath).exists())) {
            sliceReady = false;
        }

        return sliceReady;
    }

    /**
     * offer() does not block: with ten packets already waiting, the new one is dropped and the
     * false result is ignored. After finish() procQ is null and nothing is queued.
     */
    public void addToQueue(ProcessingPacket pp) {

        if (procQ != null) {
            procQ.offer(pp);
        }
    }

    public void finish() {
        // Order matters: running is cleared first so the loop will not start another packet, then
        // a thread waiting for a slice is woken, then the poison packet ends a thread blocked in
        // take().
        setRunning(false);

        synchronized (processingLock) {
            processingLock.notify();
        }

        ProcessingPacket pp = new ProcessingPacket();
        pp.poison = true;

        if (procQ != null) {

            // Removing while iterating is allowed here because ArrayBlockingQueue's iterator is
            // weakly consistent; emptying the queue first also frees room so offering the poison
            // packet cannot fail on a full queue.
            for (ProcessingPacket qpp : procQ) {
                procQ.remove(qpp);
            }

            try {
                procQ.offer(pp);
            } catch (Exception e) {
                DLog.printErrorWithStackTrace(e);
            }
        }

        procQ = null;
    }

    @Override
    public void run() {

        while (running) {

            if (VERBOSE) DLog.d(TAG, "Processing remaining slices: " + procQ.size());

            try {
                // Blocks until a packet arrives; a null or poison packet ends the thread by
                // returning from run().
                currentProcessingUnit = procQ.take();

                //check for poison packet to end
                if (currentProcessingUnit == null || currentProcessingUnit.poison) return;

                // Slices whose .mp4 and .index already exist are skipped without calling either
                // callback.
                if (!isSliceProcessed(currentProcessingUnit.lansatorId, currentProcessingUnit.sliceIndex)) {
                    if (VERBOSE) DLog.d(TAG, "Processing slice " + currentProcessingUnit.sliceIndex);
                    if (VERBOSE) DLog.d(TAG, "Processing slices remaining: " + procQ.size());

                    if (VERBOSE) DLog.d(TAG, "Calling parent callback");
                    parentCallback = currentProcessingUnit.callback;

                    synchronized (processingLock) {
                        // Submitted under the lock, so the finished notification cannot come before the wait.
                        fp.processEntry(null, currentProcessingUnit.cacheDirectory, currentProcessingUnit.lansatorId,
                                currentProcessingUnit.sliceh264Filename, currentProcessingUnit.sliceMJPEGFilename,
                                currentProcessingUnit.sliceMJPEGIndexFilename, callback);
                        if (VERBOSE) DLog.d(TAG, "Pausing processing");
                        // wait() releases processingLock while blocked and retakes it before
                        // returning; the thread resumes when the slice-finished callback or
                        // finish() notifies.
                        processingLock.wait();
                        if (VERBOSE) DLog.d(TAG, "Continued processing ");
                    }
                } else {
                    if (VERBOSE) DLog.d(TAG, "Slice " + currentProcessingUnit.sliceIndex + " already processed");
                }
            } catch (Exception e) {
                // Any exception, including an interrupted wait or take, is logged and the loop
                // goes on to the next packet while running is still true.
                DLog.printErrorWithStackTrace(e);
            }
        }
    }

    public void setRunning(boolean _running) {
        // Only sets the flag; the loop reads it before each take, and nothing here starts a new
        // thread when it is set back to true.
        this.running = _running;
    }

    /**
     * Container class to hold processing information
     */
    public static class ProcessingPacket {
        /**
         * lansatorId names the cache subdirectory checked for existing output; it is also passed
         * to processEntry together with cacheDirectory and the three filenames.
         */
        String cacheDirectory = "";
        String lansatorId = "";
        int sliceIndex = 0;
        String sliceh264Filename = "";
        String sliceMJPEGFilename = "";
        String sliceMJPEGIndexFilename = "";
        ProcessingCallback callback = null;
        /**
         * Marks the end-of-queue packet built by finish(); run() returns on it before reading any
         * other field.
         */
        boolean poison = false;
    }
}
