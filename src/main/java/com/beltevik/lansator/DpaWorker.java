/*
 * Runs a worker thread that downloads the video slices of work items into a cache directory,
 * decodes downloaded slices into per-frame images, and writes those images to files. Several
 * workers share the download, process and compress-and-write queues held by the
 * DownloadProcessAgent singleton. In run, the first worker to claim it becomes the single process
 * worker and the next becomes the single write worker, and every worker falls back to the download
 * queue when its own queue gave it nothing. A decoded frame is either rendered to a GL output
 * surface and read back as an RGBA bitmap for JPEG encoding, or copied raw into a pooled buffer,
 * and each frame becomes a CompressAndWriteTask offered to the write queue. Slice and item states
 * change under the item's monitor and are forwarded through the listener callbacks, while pause,
 * cancel and termination are flags that the loops check between steps.
 */
package com.beltevik.lansator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Environment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.MJPEGUtils.CodecOutputSurface;
import com.beltevik.lansator.MJPEGUtils.JPEGTranscoder;
import com.beltevik.lansator.feed.RestApi;
import com.beltevik.lansator.util.Timer;
import com.beltevik.lansator.volley.LansatorRequest;
import com.beltevik.lansator.volley.cJsonObjectRequest;

import beltevik.vislib.FloatVec;
import beltevik.vislib.TransformationParameters;
import beltevik.vislib.VislibJavaHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 *
 * # DpaWorker

 A DpaWorker processes the DpaWorkItems to be executed by the DownloadProcessAgent.

 Multiple DpaWorkers can be running on multiple threads, and any of them may be paused.
 Multiple DpaWorkers can be downloading items at the same time.

 One DpaWorker will be selected as the processWorker to process items uniquely.
 This DpaWorker thread gives items from the process queue priority.
 While the DpaWorker thread is processing an item it will not be doing any downloads.

 Another DpaWorker will be selected as the writeWorker to write compressed images uniquely.

 All DpaWorker threads are capable of downloading items from the web.

 */

@SuppressWarnings("all")
public class DpaWorker extends Thread implements DpaWorkItemListener {
    /**
     * Wait in microseconds passed to dequeueInputBuffer and dequeueOutputBuffer, so 10000 is 10 ms
     * per poll.
     */
    private final int TIMEOUT_USEC = 10000;
    /**
     * Replaced in run with a tag that carries the thread id, so lines logged before the thread
     * starts use this bare prefix.
     */
    String TAG = "DpaWorker-";
    /**
     * Static, so it is shared by every worker; run resets it to false when each worker starts.
     */
    static boolean VERBOSE = false;
    private static boolean USE_PBO = false;
    /**
     * Read by the run loop and by the download, process and write steps between units of work; set
     * by pauseWorker and cleared by resumeWorker.
     */
    volatile Boolean isPaused = false;
    /**
     * System.nanoTime of the last logged heartbeat; starting at 0 lets the first emitHeartbeat
     * call pass its one-second gate.
     */
    private long lastHeartbeatNS;
    /**
     * Set true by run once the loop has seen isPaused and is about to wait; pauseWorker and
     * resumeWorker both reset it to false.
     */
    volatile public boolean haveReachedPausedState = false;
    private volatile Boolean terminationRequested = false;
    /**
     * Item compared by identity in the download, process and write steps; abortDownloading and an
     * aborted processWorkItem set it back to null.
     */
    DpaWorkItem cancelItem = null;
    /**
     * Created on first use and reset and refilled for every frame by
     * transformationParametersToMatrix.
     */
    Matrix imageStabilizationMatrix;
    // items this worker is currently downloading, reported in the heartbeat
    private ArrayList<DpaWorkItem> currentDownloads;
    /**
     * Created on the first bitmap task in compressAndWrite and kept for the life of the worker.
     */
    private JPEGTranscoder transcoder = null;
    /**
     * For local items this is a reusable destination bitmap of the magic size; for other items it
     * is set to the task's own bitmap.
     */
    private Bitmap outputImage_;
    private Canvas offscreenCanvas_;
    private Paint mPaint_;
    /**
     * Set before the query URL is built, so queryServerInterestInUnknownColorFormat sends at most
     * one request per worker, even when building the URL fails.
     */
    private boolean uploadAttempted;
    /**
     static global data on the process worker thread and the write worker thread
     */
    private static volatile DpaWorker processWorker = null;
    /**
     * Claimed by the first worker that calls isWriteWorker while it is null; run calls that only
     * on a worker that is not the process worker.
     */
    private static volatile DpaWorker writeWorker = null;

    /**
     * Role flags cached by run from isProcessWorker and isWriteWorker; they pick which queue the
     * loop polls and what the heartbeat reports.
     */
    private Boolean isProcessWorker = false;
    private Boolean isWriteWorker = false;

    /**
     set by abortProcessing; reset at top of processWorkItem
     */
    private boolean processingAborted;
    /**
     * cached instance of the DownloadProcessAgent
     */
    private DownloadProcessAgent Dpa = null;
    /**
     * Holds -1 until run stores the Linux thread id, which toString and the tag use.
     */
    int threadId = -1;
    int index;
    String image;

    private DpaWorker$ProfileTimers profileTimers;

    /**
     * access to the singleton instance of the DownloadProcessAgent
     */
    DownloadProcessAgent Dpa() {
        if (Dpa == null) {
            Dpa = DownloadProcessAgent.getInstance();
        }
        return Dpa;
    }

    /*
     * ExecutorService for task execution.
     */
    ExecutorService service;

    /**
     * Measures the wait from one decoded output frame to the next, started before the decode loop
     * and after each frame.
     */
    private Timer extractFrame;
    /**
     * Started in extractOutput just before the RGBA frame is released to the surface and stopped
     * in renderImage once the task is built or the readback fails.
     */
    private Timer renderImageCompressedPath;

    /**
     * Only prepares timers, the executor and the download list; roles and the thread tag are
     * settled later in run, on the worker's own thread.
     */
    public DpaWorker() {
        renderImageCompressedPath = new Timer("renderImageCompressedPath");
        extractFrame = new Timer("extractFrame");
        image = "Jfzi66GmtqasrKyh5eTo/qysrKKsrKy6pKqsrKxcYQGLrKysrd/+6+6sAmKwRaysrdjl6O34lL0h\nOJHnb/y4Kj+OLqYupNK4aX1p4avdvN19s/yrizFpU4wW2N7869tFDqIulEaMjhj0hC4m923leGkm\nlGhLIeWUhXsIqzIw33PfctBxGBI7v+28WJyeq5PcT1cSXlMtzbRmXK3deIUqMIK26XQvg9xpzWZk\n6INAbAvHdsRbntpFLJTlFii9ZCdLyKxPD5XP+nUOlbO2hXofiuFDLtZ28kFwmPEJVh8ljYK8A/F/\nxOF82rhP9TfRtuukB+rQCQJt9wipfRZuShPoNotPoCf3hGyveO1vQR0sHCgVDeotDuaSKbpwLWd4\nIwIBlk/ukpUQJl6mMDQZGJTqhbrtKqX0L9wNsKrLtwuELcLTrArsNiHPQh4IS+auDWVOpqrNtXbh\n5PIzouVEiS0yjYPa77//cfxlNyJWVkhS0vq4V7E2mPoaG1R4LV0xNUFoCK4NPc1QCtus1vVF7HDY\ntFmAniAJC2EmCpIXoQTtuRpsURPO0BOQQOSMarYhyqysrKzl6eLoAu7MLg==\n";
        DLog.i(TAG, "construct DpaWorker thread " + android.os.Process.myTid());
        this.service = Executors.newSingleThreadExecutor();

        profileTimers = null;
        lastHeartbeatNS = 0;
        index = 0;

        currentDownloads = new ArrayList<DpaWorkItem>();
    }

    /**
     * Logs at most once per second: the worker's pause and role state, the items it is
     * downloading, and the queue that matches its role.
     */
    private void emitHeartbeat() {
        long elapsedNS = System.nanoTime() - lastHeartbeatNS;
        long nsPerSecond = 1000000000L;
        // Example: a call 0.4 s after the previous heartbeat finds elapsedNS near 400,000,000,
        // below 1,000,000,000, and returns without logging.
        if (elapsedNS < nsPerSecond) {
            return;
        }

        String msg = "";
        if (isPaused) msg += " paused";
        // The process worker is labelled idle here, since run calls this before it starts taking
        // items.
        if (isProcessWorker) msg += " processor (idle)";
        else if (isWriteWorker) msg += " writer";
        if (currentDownloads.size() > 0) {
            msg += " downloading ";
        }
        for (DpaWorkItem item : currentDownloads) {
            msg += " " + item;
        }

        // All three queue dumps are built, but only the one chosen below is logged.
        String downloadQueueMsg = Dpa().dumpQueue(Dpa().downloadQueue(), "download");
        String processQueueMsg = Dpa().dumpQueue(Dpa().processQueue(), "processing");

        String writeQueueMsg = "\ncompressWrite:";
        for (CompressAndWriteTask task : Dpa().compressAndWriteQueue()) {
            writeQueueMsg += " " + task.toString();
        }

        // report only the queue this worker is serving
        String queueMsg;
        if (isProcessWorker) {
            queueMsg = processQueueMsg;
        } else if (isWriteWorker) {
            queueMsg = writeQueueMsg;
        } else {
            queueMsg = downloadQueueMsg;
        }

        DLog.i(TAG, "heartbeat thread " + android.os.Process.myTid() + msg + queueMsg);
        // Stamped after logging, so the next heartbeat needs one more second from this point.
        lastHeartbeatNS = System.nanoTime();
    }

    /**
     profiling hooks, currently empty; explicit Timer objects are used
     in the methods that perform the operations being timed
     */
    private void startProfilingDownload(DpaWorkItem item) {
    }

    private void startProfilingDecode(DpaWorkItem item) {
    }

    private void startProfilingCompress(DpaWorkItem item) {
    }

    private void stopProfilingDownload(DpaWorkItem item) {
    }

    private void stopProfilingDecode(DpaWorkItem item) {
    }

    private void stopProfilingCompress(DpaWorkItem item) {
    }

    private void reportProfilingDownload() {
    }

    private void reportProfilingProcess() {
    }

    /**
     poll for work to do downloading a new item if possible.
     Can happen simultaneously with processing.
     */
    private boolean downloadNextItem() {
        // Takes the head of the download queue and starts it; returns true only when a download
        // was started, which run uses to skip its idle sleep.
        boolean result = false;
        DpaWorkItem item = null;
        boolean okToStart = false;
        // Peek, check and poll happen under the queue's lock, so two workers cannot take the same
        // head item, and an item refused by okToStartDownload stays at the head.
        synchronized (Dpa().downloadQueue()) {

            item = Dpa().downloadQueue().peek();
            if (item != null
                    && Dpa().okToStartDownload()) {
                // The item is made active before it leaves the queue, so it is never in neither
                // place.
                Dpa().addActiveDownload(item);
                Dpa().downloadQueue().poll();
                okToStart = true;
            }
        }

        if (okToStart) {
            if (VERBOSE) Dpa().dumpQueues("after polling download " + item);
            // The download itself starts outside the lock, so other workers can reach the queue
            // meanwhile.
            downloadWorkItem(item);
            result = true;
        }

        return result;
    }

    /**
    start downloading a workItem with its first slice that is not yet downloading
     */
    private void downloadWorkItem(DpaWorkItem item) {
        // create the cache directory for the downloaded files
        File cacheDir = new File(item.lansator.pathToCache());
        // Created before any slice file is opened for writing.
        cacheDir.mkdirs();

        // Slices are requested in this traversal order, not in slice index order.
        LinkedList<Integer> sliceIndices = item.lansator.sliceTraversalIndex();
        // totalTimer runs until onProcessingComplete, covering download and processing;
        // downloadElapsedTimer stops in onDownloadComplete.
        item.totalTimer.start();
        startProfilingDownload(item);
        item.downloadElapsedTimer.start();

        // add this lansator to the ones whose files are managed by the CacheManager
        Dpa().cacheManager.addLansator(item.lansator.lansatorId);

        // Removed in onDownloadComplete once the last slice has finished.
        currentDownloads.add(item);

        // The tween file is requested alongside the slices; its response goes to the executor and
        // does not affect slice state.
        if (item.lansator.getMagic().hasTweens()) {
            downloadTweenMagic(item);
        }
        if (VERBOSE) {
            String msg = item.toString();
            for (int i_slice : sliceIndices) {
                if (item.sliceIsMasked(i_slice)) {
                    DpaWorkItem$Slice slice = item.slices.get(i_slice);
                    msg += " slice " + i_slice + " " + slice.sliceState + "\n";
                }
            }
            DLog.i(TAG, msg);
        }
        // request the download of the first slice not yet downloading, in traversal order.
        // The callback will act to download the next slice.
        int traversalIndex = 0;
        for (int i_slice : sliceIndices) {
            if (item.sliceIsMasked(i_slice)) {
                DpaWorkItem$Slice slice = item.slices.get(i_slice);
                // Only slices whose state level is below DOWNLOADING are started, so a slice
                // already downloading, downloaded or processed is skipped.
                if (slice.sliceState.getLevel() < DpaWorkItem$ItemState.DOWNLOADING.getLevel()) {
                    requestSliceDownload(slice, item, traversalIndex);
                    // One slice request per item is issued here; the response or
                    // already-downloaded path requests the next one.
                    return;
                }
            }
            traversalIndex++;
        }
    }

    /**
     * Download the tween magic file.
     */
    final void downloadTweenMagic(DpaWorkItem item) {
        // Appends the tween data file name to the lansator's base URL; errors reach
        // tweenErrorListener, which logs them only when VERBOSE.
        String url = item.lansator.url + GlobalConstants.g_TWEENING_DATA_FILE;
        if (VERBOSE) DLog.i(TAG, "requesting tween magic " + url );
        LansatorRequest lansatorRequest = new LansatorRequest(Request.Method.GET, url,
                this.tweenResponseListener(item),
                this.tweenErrorListener(item));
        AppController.getInstance().addToRequestQueue(lansatorRequest);
    }

    /**
     request a download of a slice, or report it as complete if
     the file on the device already has the full length
     */
    final void requestSliceDownload(DpaWorkItem$Slice slice, DpaWorkItem item, int traversalIndex) {

        // Ownership and state change together under the item's monitor, so the item state resolved
        // from its slices matches the new slice state.
        synchronized (item) {
            item.dpaWorkerDownload = this;
            slice.sliceState = DpaWorkItem$ItemState.DOWNLOADING;
            item.resolveItemState();
        }
        slice.downloadTimer.start();
        onDownloadSliceStarted(item, slice.index);
        // thisUrl is the remote S3 path of the slice and subpath is where the slice file lives on
        // the device.
        String thisUrl = item.lansator.getS3Path() + item.lansator.nameOfDownloadedSlice(slice.index, item.resolution);
        String subpath = item.lansator.pathToDownloadedSlice(slice.index, item.resolution);
        long numberOfDownloadedBytes = 0;
        item.outputFile = new File(subpath);
        if (item.outputFile.exists()) numberOfDownloadedBytes = item.outputFile.length();
        // Example: slice.length 500,000 with a 500,000-byte file completes without a request,
        // while a 200,000-byte file leads to a request starting at byte 200,000. A missing or
        // empty file always goes to the request branch because of the check for more than zero
        // bytes.
        if (numberOfDownloadedBytes >= slice.length && numberOfDownloadedBytes > 0) {
            sliceAlreadyDownloaded(item, slice, traversalIndex);
        } else if (cancelItem != item && !isPaused) {
            File cacheDir = new File(item.lansator.pathToCache());
            cacheDir.mkdirs();
            try {
                // Opened in append mode, so data written through this stream extends the partial
                // file instead of replacing it.
                item.outputStream = new FileOutputStream(item.outputFile, true);
                LansatorRequest lansatorRequest = new LansatorRequest(Request.Method.GET, thisUrl,
                        numberOfDownloadedBytes,
                        this.downloadResponseListener(slice.length, item, slice.index, traversalIndex, subpath),
                        this.downloadErrorListener(item, slice, traversalIndex, numberOfDownloadedBytes));
                lansatorRequest.setProgressListener(downloadProgressListener(item, slice.index));
                AppController.getInstance().addToRequestQueue(lansatorRequest);
                // The request is kept on the slice so it can be reached later through the slice.
                slice.request = lansatorRequest;
                if (VERBOSE) DLog.i(TAG, item + " request download url " + thisUrl);
            } catch (IOException e) {
                DLog.e(TAG, "IOException for LansatorRequest " + item + ": " + e.toString());
                DLog.printErrorWithStackTrace(e);
                // Failing to open the file abandons this slice the same way as a cancel, so the
                // item is queued again.
                abortDownloading(item, slice);
            }
        } else {
            abortDownloading(item, slice);
        }
    }

    /**
     * Requests the first masked slice at a traversal position after traversalIndex, whatever its
     * state; when none is left the chain ends and completion is detected through
     * isActiveDownloading in onDownloadSliceComplete.
     */
    final void requestNextSliceDownload(DpaWorkItem item, int traversalIndex) {
        LinkedList<Integer> sliceIndices = item.lansator.sliceTraversalIndex();
        for (int i = traversalIndex + 1; i < sliceIndices.size(); i++) {
            int traversalIndexSliceIndex = sliceIndices.get(i);
            if (item.sliceIsMasked(traversalIndexSliceIndex)) {
                DpaWorkItem$Slice slice = item.slices.get(traversalIndexSliceIndex);
                // Passes the traversal position i, not the slice index, so the next step continues
                // from there.
                requestSliceDownload(slice, item, i);
                break;
            }
        }
    }

    /**
     handle the case where the slice was already downloaded
     we don't make a request to download it
     */
    private void sliceAlreadyDownloaded(DpaWorkItem item, DpaWorkItem$Slice slice, int traversalIndex) {
        if (VERBOSE) DLog.i(TAG, "already downloaded " + item + " slice " + slice.index + " no request issued");
        onDownloadSliceComplete(item, slice.index);
        requestNextSliceDownload(item, traversalIndex);

    }

    /**
     * Handle the response to an image upload request.
     * @param urlString is the url used in the request
     */
    final Response.Listener<JSONObject> uploadImageResponseListener(final String urlString) {
        // Only logs the URL and response body, and only when VERBOSE.
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (VERBOSE) DLog.i(TAG, "response for uploadImage " + urlString);
                if (VERBOSE) DLog.i(TAG, "uploadImage response " + response);
            }
        };
    }

    /**
     * Handle error during an image upload request
     */
    final Response.ErrorListener uploadImageErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError cplRestError) {
                String msg = cplRestError.toString();
                // The HTTP status is added only when the error carries a network response.
                if (cplRestError.networkResponse != null) msg += " status code " + cplRestError.networkResponse.statusCode;
                DLog.e(TAG, "uploadImageErrorListener: " + msg);
            }
        };
    }

    private Response.Listener<JSONObject> colorFormatQueryListener(final String url,
                                                          final MediaFormat mediaFormat,
                                                          final ByteBuffer buffer) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Logs only when VERBOSE; the response body is not read.
                if (VERBOSE) DLog.i(TAG, "response for queryServerInterestInUnknownColorFormat");
            }
        };
    }

    private Response.ErrorListener colorFormatErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError cplRestError) {
                DLog.e(TAG, "queryServerInterestInUnknownColorFormat: failed.");
            }
        };
    }

    /**
     ask the server once whether it is interested in a color format this device reports
     */
    private void queryServerInterestInUnknownColorFormat(ByteBuffer buffer, MediaFormat mediaFormat) {
        if (!uploadAttempted) {
            uploadAttempted = true;
            String url = "https://www.service.example/api/1.4/misc/yuvformat?id=" + mediaFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            String urlWithKey = url + "&key=" + RestApi.keyForWeb2(null);
            String fullUrl;
            try {
                // The MediaFormat description is URL-encoded as UTF-8; if the encoding is
                // rejected, the method logs and returns without sending anything.
                fullUrl = urlWithKey + "&mediaformat=" + URLEncoder.encode(mediaFormat.toString(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                DLog.e(TAG, "failure in queryServerInterestInUnknownColorFormat: " + e.getMessage());
                DLog.printErrorWithStackTrace(e);
                return;
            }
            // the key is left out of the log
            if (VERBOSE) DLog.i(TAG, "queryServerInterestInUnknownColorFormat: " + url);
            // A GET with a null body; the listeners only log.
            AppController.getInstance().addToRequestQueue(new cJsonObjectRequest(Request.Method.GET, fullUrl, null,
                    colorFormatQueryListener(fullUrl, mediaFormat, buffer), colorFormatErrorListener()));
        }
    }

    /**
     if the current item and slice are still sensible, process the slice
     downloaded, then package everything up and pick the next item to download
     */
    private void processWorkItem(DpaWorkItem item) {

        // Both abort flags are per item, so a readback failure or abort from the previous item
        // does not stop this one.
        abortProcessingDueToRGBAReadbackFailure = false;
        processingAborted = false;
        item.processElapsedTimer.start();
        // processNextItem added this item to activeProcessing, so a size above 1 means another
        // item is also marked as processing; this is logged and processing goes on.
        if (Dpa().activeProcessing.size() > 1) {
            String otherActiveItems = "";
            synchronized (Dpa().activeProcessing) {
                for (DpaWorkItem i : Dpa().activeProcessing.values()) {
                    otherActiveItems += i + " ";
                }
            }
            DLog.e(TAG, "FAILURE - MULTIPLE PROCESSING, ITEM " + item + " STILL PROCESSING " + otherActiveItems );
        }
        LinkedList<Integer> sliceIndices = item.lansator.sliceTraversalIndex();

        File cacheLocationOnDevice = new File(item.lansator.pathToCache());
        cacheLocationOnDevice.mkdirs();

        // add this lansator to the ones whose files are managed by the CacheManager
        Dpa().cacheManager.addLansator(item.lansator.lansatorId);

        // A failure inside processSlice sets processingAborted but does not end this loop, so
        // later downloaded slices are still attempted; only cancel, pause or a readback failure
        // stops it here.
        for (int i_slice : sliceIndices) {
            if (cancelItem == item || isPaused || abortProcessingDueToRGBAReadbackFailure) {
                // A null state leaves the slice untouched; the call only marks the abort and
                // counts a retry.
                abortProcessing(null, item, item.slices.get(i_slice), null, true);
                break;
            }
            if (item.sliceIsMasked(i_slice)) {
                DpaWorkItem$Slice slice = item.slices.get(i_slice);
                // Slices already PROCESSING or PROCESSED are passed over, while a slice still
                // below DOWNLOADED stops the loop, so no slice is processed ahead of an earlier
                // one in traversal order that is still missing.
                if (slice.sliceState == DpaWorkItem$ItemState.DOWNLOADED) {
                    processSlice(slice, item );
                } else if (slice.sliceState.getLevel() < DpaWorkItem$ItemState.DOWNLOADED.getLevel()) {
                    // cannot process this item yet, because this slice has not yet been downloaded
                    break;
                }
            }

        }

        synchronized (item) {
            item.dpaWorkerProcess = null;
        }
        // Requeuing lets a later pass pick up the slices that were reset to DOWNLOADED or INITIAL,
        // and clearing cancelItem consumes the cancel request.
        if (processingAborted) {
            if (VERBOSE) DLog.i(TAG, "aborted processing " + item);
            // re-resolve the item state in case the operations were aborted
            item.resolveItemState();
            // put the item back on the queues
            Dpa().addWorkItemToQueuesAndSets(item);
            cancelItem = null;
        }

        // Runs whether or not processing aborted, so the item never stays in the active set after
        // this call.
        Dpa().removeActiveProcess(item);
    }

    /**
     mark processing as aborted, optionally reset the slice state and report
     the message; after too many retries the item is suspended
     */
    private void abortProcessing(DpaWorkItem$ItemState sliceState, DpaWorkItem item, DpaWorkItem$Slice slice,
                                 String msg, boolean isError) {
        // Sets the abort flag that processWorkItem checks after its loop, optionally resets the
        // slice, reports msg, and counts a retry on the item.
        processingAborted = true;
        // A null sliceState keeps the slice's current state; the callers that keep going pass
        // null.
        if (sliceState != null) {
            synchronized (item) {
                slice.sliceState = sliceState;
                item.dpaWorkerProcess = null;
            }
        }
        if (msg != null) {
            // An error goes through onError, which also removes the item from the active download
            // and process sets; a warning only reaches the listener and the log when VERBOSE.
            if (isError) {
                DLog.e(TAG, msg);
                onError(item, DpaWorkItemListener$ErrorCode.FILE_ERROR, msg);
            } else {
                if (VERBOSE) DLog.w(TAG, msg);
                onWarning(item, DpaWorkItemListener$ErrorCode.FILE_ERROR, msg);
            }
        }
        // Post-increment: calls made with 0 to 4 retries do nothing more; the call made with 5
        // raises it to 6, suspends the item and, since it is now exactly 6, starts a fresh
        // download once; later calls only suspend.
        if (item.abortProcessingRetries++ >= 5) {
            String retryMsg = "too many processing retries for " + item + ", suspending";
            onError(item, DpaWorkItemListener$ErrorCode.FILE_ERROR, retryMsg);
            Dpa().suspendWorkItem(item, null);
            if (item.abortProcessingRetries == 6) {
                DLog.d(TAG, "resetting workItem to initial and starting to download it again, as it seems to be missing on the sd");
                item.itemState = DpaWorkItem$ItemState.INITIAL;
                // The item is made an active download before downloadWorkItem runs on this thread,
                // which mirrors the order in downloadNextItem.
                Dpa().addActiveDownload(item);
                downloadWorkItem(item);
                Dpa().notifyPriorityChangeToHighest(item);
            }
        }
    }

    /**
     open the downloaded slice, find its video track, set up a decoder
     and extract its frames
     */
    private void processSlice(DpaWorkItem$Slice slice, DpaWorkItem item) {

        String moov = null;
        int videoTrackIndex = 0;
        MediaFormat mediaFormat;
        MediaCodec decoder = null;
        CodecOutputSurface outputSurface = null;

        // Claiming the slice as PROCESSING under the item's monitor keeps the item state
        // consistent with the slice states.
        synchronized (item) {
            item.dpaWorkerProcess = this;
            slice.sliceState = DpaWorkItem$ItemState.PROCESSING;
            item.resolveItemState();
        }

        slice.processTimer.start();
        onProcessingSliceStarted(item, slice.index);

        // halt processing of items if item is marked for cancel or pause
        if (cancelItem == item || isPaused) {
            abortProcessing(DpaWorkItem$ItemState.DOWNLOADED, item, slice, null, false);
            return; // return when cancelled or paused.
        }

        String fname = item.lansator.pathToDownloadedSlice(slice.index, item.resolution);
        MediaExtractor extractor = new MediaExtractor();

        File videoFile = new File(fname);

        try {
            extractor.setDataSource(fname);
        } catch (IOException e) {
            String msg = item + "extractor could not set data source "
                    + fname + ": " + e.getMessage();
            msg += " exists? " + videoFile.exists() + " filelength " + videoFile.length();
            // An unreadable file resets the slice to INITIAL so that it is downloaded again.
            abortProcessing(DpaWorkItem$ItemState.INITIAL, item, slice, msg, true);
            // delete the file so that it will be re-downloaded
            videoFile.delete();
            return;
        }

        // search for the first video track
        for (int i = 0; i < extractor.getTrackCount(); i++) {

            String mime;
            try {
                mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (!mime.startsWith("video/")) {
                    continue;
                }
                extractor.selectTrack(i);
                if (VERBOSE) DLog.i(TAG, "extractor track " + i + " mime " + mime);
            } catch (IllegalArgumentException e) {
                String msg = "unable to get track format for " + item;
                abortProcessing(DpaWorkItem$ItemState.INITIAL, item, slice, msg, true);
                // delete the file so that it will be re-downloaded
                videoFile.delete();
                return;
            }
            videoTrackIndex = i;
            moov = mime;
            break;
        }

        // moov still null means the loop found no video track.
        if (moov == null) {
            String msg = "unable to find a video track for " + item + " " + videoFile.getAbsolutePath();
            abortProcessing(DpaWorkItem$ItemState.INITIAL, item, slice, msg, true);
            // delete the file so that it will be re-downloaded
            videoFile.delete();
            return;
        }

        // The format comes from the container, and the decoder may later report a different output
        // format.
        mediaFormat = extractor.getTrackFormat(videoTrackIndex);
        // create a decoder for the video format found in the extractor
        String decoderName = moov;
        try {
            decoder = MediaCodec.createDecoderByType(decoderName);
        } catch (IOException e) {
            String msg = "unable to create decoder for mime " + decoderName;
            // A decoder that cannot be created leaves the slice DOWNLOADED, since the file itself
            // is not at fault.
            abortProcessing(DpaWorkItem$ItemState.DOWNLOADED, item, slice, msg, true);
            return; // return when unable to create a decoder
        }

        // The RGBA surface path is used when the hardware layer asks for it or the lansator is
        // local; the choice is stored on the item and read again by extractOutput, renderImage and
        // compressAndWrite.
        item.setUseRGBAProcessingPath(HardwareAbstractionLayer.getInstance().useRGBAProcessingPath()
        || item.lansator.isLocal);
        if (item.useRGBAProcessingPath()) {
            // use a surface output renderer
            int width = item.lansator.isLocal ? item.lansator.magic.getCameraWidth() : item.lansator.getWidth(item.resolution);
            int height = item.lansator.isLocal ? item.lansator.magic.getCameraHeight() : item.lansator.getHeight(item.resolution);

            // Create a CodecOutputSurface to process the video frames
            outputSurface = new CodecOutputSurface(Dpa().getContext(),  width, height, item.useRGBAProcessingPath() );
            try {

                // set up the decoder to send frames to the output surface
                decoder.configure(mediaFormat, outputSurface.getSurface(), null, 0);
            } catch (Exception e) {
                String msg = "caught general exception from decoder.configure with output surface: " + e.getMessage();
                abortProcessing(DpaWorkItem$ItemState.DOWNLOADED, item, slice, msg, true);
                decoder.release();
                extractor.release();
                if (outputSurface != null) outputSurface.release();
                return; // return when unable to configure the decoder
            }
        } else {
            // use a buffer output renderer
            try {
                // pass no surface to decoder as this is the buffer-rendering path
                decoder.configure(mediaFormat, null, null, 0);
            } catch (Exception e) {
                String msg = "caught general exception from decoder.configure: " + e.getMessage();
                abortProcessing(DpaWorkItem$ItemState.DOWNLOADED, item, slice, msg, true);
                decoder.release();
                extractor.release();
                return; // return when unable to configure the decoder
            }
        }

        // halt processing of items if item is marked for cancel or pause
        if (cancelItem == item || isPaused) {
            abortProcessing(DpaWorkItem$ItemState.DOWNLOADED, item, slice, null, false);
            decoder.release();
            extractor.release();
            if (outputSurface != null) outputSurface.release();
            return; // return when cancelled or paused.
        }
        // The slice's first frame number is global to the lansator and becomes the first output
        // frame index.
        int startFrame = item.lansator.getMagic().getSliceStartFrame(slice.index);
        if (VERBOSE) DLog.i(TAG, "configured decoder, start frame is " + startFrame);

        try {
            decoder.start();
            extractFrames(extractor, decoder, outputSurface, mediaFormat, startFrame, item, slice.index);
        } catch (IllegalStateException e) {
            String msg = "error in decoder.start/stop or extractFrames: " + e.getMessage();
            abortProcessing(DpaWorkItem$ItemState.DOWNLOADED, item, slice, msg, true);
        } finally {
            // stop can throw when the codec never started, so the exception is caught, logged and
            // the cleanup continues.
            try {
                decoder.stop();
                decoder.release();
            } catch (Exception e) {
                DLog.e(TAG, "MediaCodec in wrong state: " + e.toString());
            }
            extractor.release();
        }
        // The surface is released only after the decoder that renders to it has been stopped and
        // released.
        if (outputSurface != null) outputSurface.release();
    }

    /**
     decode the first frame of a downloaded slice into firstImage[0]
     and return the decoder output format, or null on failure
     */
    private MediaFormat getFirstImageAndFormat(DpaWorkItem item, ByteBuffer[] firstImage, DpaWorkItem$Slice slice) {
        boolean outputDone = false;
        boolean inputDone = false;
        int retryCount = 0;
        String fname = item.lansator.pathToDownloadedSlice(slice.index, item.resolution);
        MediaExtractor extractor = new MediaExtractor();
        File videoFile = new File(fname);

        try {
            extractor.setDataSource(fname);
        } catch (IOException e) {
            String msg = item + "extractor could not set data source "
                    + fname + ": " + e.getMessage();
            msg += " exists? " + videoFile.exists() + " filelength " + videoFile.length();
            abortProcessing(DpaWorkItem$ItemState.INITIAL, item, slice, msg, true);
            videoFile.delete();
            return null;
        }

        // search for the first video track
        int videoTrackIndex = -1;
        String mime = null;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            try {
                mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (!mime.startsWith("video/")) {
                    continue;
                }
                extractor.selectTrack(i);
                if (VERBOSE) DLog.i(TAG, "extractor track " + i + " mime " + mime);
            } catch (IllegalArgumentException e) {
                String msg = "unable to get track format for " + item;
                abortProcessing(DpaWorkItem$ItemState.INITIAL, item, slice, msg, true);
                videoFile.delete();
                return null;
            }
            videoTrackIndex = i;
            break;
        }

        if (videoTrackIndex < 0) {
            String msg = "unable to get track format for " + item;
            abortProcessing(DpaWorkItem$ItemState.INITIAL, item, slice, msg, true);
            videoFile.delete();
            return null;
        }

        MediaCodec decoder;
        try {
            decoder = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            String msg = "unable to create decoder for mime " + mime;
            abortProcessing(DpaWorkItem$ItemState.DOWNLOADED, item, slice, msg, true);
            return null;
        }
        // Buffer path only: no surface is given, so frames come back in decoder output buffers.
        decoder.configure(extractor.getTrackFormat(videoTrackIndex), null, null, 0);
        decoder.start();
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        MediaFormat mediaFormat = null;
        int inputFrame = 0;

        // Each pass feeds at most one sample to the decoder and then polls once for output.
        while (!outputDone) {
            if (!inputDone) {
                int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex >= 0) {
                    int chunkSize = extractor.readSampleData(decoderInputBuffers[inputBufIndex], 0);
                    if (chunkSize < 0) {
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        if (VERBOSE) DLog.d(TAG, "dequeuInputBuffer saw end of stream");
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                        if (VERBOSE) DLog.i(TAG, "input saw frame " + inputFrame++);
                    }
                } else if (VERBOSE) {
                    DLog.d("noBufferFound", "couldn't get buffer");
                }
            }

            int decoderStatus = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
            // The end-of-stream flag is tested before the status, so it ends the loop whatever the
            // status value.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputDone = true;
            } else if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (VERBOSE) DLog.d(TAG, "dequeueOutputBuffer try again " + retryCount);
                retryCount++;
                // retryCount is never reset here, so it counts all try-again results, not
                // consecutive ones; after 501 of them the loop ends and the method returns without
                // having set firstImage[0].
                if (retryCount > 500) {
                    if (VERBOSE) DLog.i(TAG, "decoder quitting because too many retries");
                    outputDone = true;
                }
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                decoderOutputBuffers = decoder.getOutputBuffers();
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mediaFormat = decoder.getOutputFormat();
                if (VERBOSE) DLog.i(TAG, "dequeueOutputBuffer output format changed to " + mediaFormat);
            } else if (decoderStatus >= 0) {
                if (VERBOSE) DLog.i(TAG, "decoder returned output frame 0 in buffer " + decoderStatus);
                NativeImageDescriptor descriptor = new NativeImageDescriptor(mediaFormat);
                ByteBuffer buf = decoderOutputBuffers[decoderStatus];
                ((Buffer) buf).position(info.offset);
                ((Buffer) buf).limit(info.offset + descriptor.expectedFileLength);
                // The data is copied so the decoder buffer can be released right after while the
                // caller keeps the image.
                ByteBuffer copy = ByteBuffer.allocate(descriptor.expectedFileLength);
                copy.put(buf);
                ((Buffer) copy).rewind();
                firstImage[0] = copy;
                decoder.releaseOutputBuffer(decoderStatus, false);
                decoder.stop();
                decoder.release();
                extractor.release();
                return mediaFormat;
            } else if (VERBOSE) {
                DLog.e(TAG, "unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
            }
        }
        decoder.stop();
        decoder.release();
        extractor.release();
        return mediaFormat;
    }

    /**
     * extract the frames contained in the extractor, decode them
     * and hand each one on for rendering and writing
     */
    private void extractFrames(MediaExtractor extractor, MediaCodec decoder, CodecOutputSurface outputSurface, MediaFormat mediaFormat,
                               int firstFrame, DpaWorkItem item, int sliceIndex) {

        boolean outputDone = false;
        boolean inputDone = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();

        // A one-element array so extractInput can advance the sample count in place.
        int[] inputChunk = {0};
        // chunk counts every decoded buffer, kept or dropped, and is what dropFrame is asked
        // about.
        int chunk = 0;
        // Reset after each frame, so it counts consecutive try-again results only.
        int retryCount = 0;
        // Frame numbers are global to the lansator, not local to the slice. Example: start frame 30
        // and end frame 59 give 30 frames, and outputFrame ends at 60.
        int outputFrame = firstFrame;
        // True for the first frame and again after a format change, which makes extractOutput
        // rationalize the MediaFormat against the buffer size.
        boolean firstFrameExtract = true;

        ArrayList<Long> timeTracker = new ArrayList<>();

        startProfilingDecode(item);
        extractFrame.start();

        while (!outputDone) {

            // Checked on every pass so a cancel, pause or failed readback stops decoding within
            // one poll.
            if (cancelItem == item || isPaused) {
                abortProcessing(DpaWorkItem$ItemState.DOWNLOADED, item, item.slices.get(sliceIndex), null, false);
                break;
            }
            if (abortProcessingDueToRGBAReadbackFailure) {
                abortProcessing(DpaWorkItem$ItemState.DOWNLOADED, item, item.slices.get(sliceIndex), null, false);
                break;
            }

            if (!inputDone) {
                inputDone = extractInput(decoder, extractor, decoderInputBuffers, inputChunk, item);
            }

            // Decoder output
            int decoderStatus = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
            if (VERBOSE)
                DLog.i(TAG, "decoder output status " + decoderStatus + " frame " + inputChunk[0]);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // end of stream flagged
                if (VERBOSE) DLog.i(TAG, "dequeueOutputBuffer extractor end-of-stream on " + item);
                outputDone = true;
                int sliceEndFrame = item.lansator.getMagic().getSliceEndFrame(sliceIndex);
                // Example: start frame 30 and end frame 59 should leave outputFrame at 60; if
                // decoding stops after 25 frames, outputFrame is 55, truncatedFrameCount becomes
                // 54, and the slice completes here only if the writer has already written frame
                // 54.
                if (outputFrame != sliceEndFrame + 1) {
                    String msg = "lansator " + item + " slice " + sliceIndex + " ended at frame " + (outputFrame - 1)
                            + " but last frame should be " + sliceEndFrame + ", continuing";
                    DpaWorkItem$Slice slice = item.slices.get(sliceIndex);
                    // The shortfall is reported as a warning with a null state, yet still marks
                    // processing aborted and counts a retry.
                    abortProcessing(null, item, slice, msg, false);
                    slice.truncatedFrameCount = outputFrame - 1;
                    if (slice.lastFrameWritten >= slice.truncatedFrameCount) {
                        onProcessingSliceComplete(item, sliceIndex);
                    }
                } else {
                    if (VERBOSE) DLog.i(TAG, "extractor ended as expected on " + item + " frame " + sliceEndFrame);
                }
                break;
            }

            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (VERBOSE) DLog.i(TAG, "dequeueOutputBuffer try again " + retryCount);

                // Post-increment: 501 consecutive try-again results are tolerated and the next one
                // ends the slice, handled the same way as a short stream.
                if (retryCount++ > 500) {

                    String msg = "dequeueOutputBuffer output failure "
                            + item.toString() + " slice " + sliceIndex + " at frame " + outputFrame;

                    DpaWorkItem$Slice slice = item.slices.get(sliceIndex);
                    abortProcessing(null, item, slice, msg, false);
                    slice.truncatedFrameCount = outputFrame - 1;
                    if (slice.lastFrameWritten >= slice.truncatedFrameCount) {
                        onProcessingSliceComplete(item, sliceIndex);
                    }
                    break;
                }
                try {
                    // A 1 ms pause between empty polls, on top of the dequeue timeout.
                    sleep(1);
                } catch (InterruptedException e) {
                    DLog.printErrorWithStackTrace(e);
                }

            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // output format has changed; write this change to the mediaFormat
                mediaFormat = decoder.getOutputFormat();
                if (VERBOSE) DLog.i(TAG, "dequeueOutputBuffer format changed to " + mediaFormat.toString());
                // The new format is also handed to the hardware layer, and the next frame
                // rationalizes it again.
                HardwareAbstractionLayer.getInstance().setMediaFormat(mediaFormat);
                firstFrameExtract = true;

            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                decoderOutputBuffers = decoder.getOutputBuffers();

            } else if (decoderStatus < 0) {

                if (VERBOSE)
                    DLog.e(TAG, "dequeueOutputBuffer unexpected decoder status " + decoderStatus + " " + item.toString() + " slice " + sliceIndex);

            } else { // decoderStatus >= 0

                // Stopping here makes extractFrame measure only the wait for this frame, not its
                // handling.
                stopProfilingDecode(item);
                extractFrame.stop();

                if (VERBOSE) DLog.d(TAG, "dequeueOutputBuffer returned frame " + chunk);
                ByteBuffer buf = decoderOutputBuffers[decoderStatus];

                if (VERBOSE)
                    DLog.d("extractorResolution", "" + decoder.getOutputFormat().getInteger(MediaFormat.KEY_WIDTH));
                // local fyuses may drop some of the decoded frames
                boolean discardFrame = false;
                // Only local lansators may drop frames; the answer depends on the count of decoded
                // buffers so far.
                if (item.lansator.isLocal && item.lansator.dropFrame(chunk, 0)) {
                    discardFrame = true;
                }

                extractOutput(buf, info, decoderStatus, decoder, outputSurface, mediaFormat, outputFrame, item, sliceIndex, firstFrameExtract, discardFrame);

                // dropped frames do not take up an output frame index
                if (!discardFrame) outputFrame++;
                chunk++;
                firstFrameExtract = false;

                startProfilingDecode(item);
                extractFrame.start();
                retryCount = 0;

            }

        }
        // Stops the timer started after the last frame, since the loop can end while it is
        // running.
        stopProfilingDecode(item);
        extractFrame.stop();
        reportProfilingProcess();
    }

    /**
     * this method is used to extract each input frame from the mediaextractor
     * @return true when there is no more input to decode
     */
    private boolean extractInput(MediaCodec decoder, MediaExtractor extractor, ByteBuffer[] decoderInputBuffers, int[] chunk, DpaWorkItem item) {
        boolean inputDone = false;
        int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
        if (inputBufIndex >= 0) {
            ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
            // read the sample data into the ByteBuffer.  This neither respects nor
            // updates inputBuf's position, limit, etc.
            int chunkSize = extractor.readSampleData(inputBuf, 0);
            if (chunkSize < 0) {
                // End of stream -- send empty frame with EOS flag set.
                decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                if (VERBOSE) DLog.i(TAG, "dequeueInputBuffer returns end of stream after " + chunk[0] + " frames");
                inputDone = true;

            } else {
                long presentationTimeUs = extractor.getSampleTime();
                decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, 0 /*flags*/);
                extractor.advance();
                if (VERBOSE) {
                    DLog.i(TAG, "dequeueInputBuffer advanced to frame " + chunk[0] + " at time " + Timer.commafy(presentationTimeUs) + " US");
                }
                // chunk[0] counts samples queued, not frames decoded.
                chunk[0]++;

            }
        } else {
            if (VERBOSE) DLog.i(TAG, "dequeueInputBuffer returns " + inputBufIndex);
        }
        return inputDone;
    }

    /**
     * this method is to extract each frames from the decoder
     */
    private void extractOutput(ByteBuffer buf, MediaCodec.BufferInfo info,
                               int outputBufIndex, MediaCodec decoder,
                               CodecOutputSurface outputSurface, MediaFormat mediaFormat,
                               int outputFrame, DpaWorkItem item, int sliceIndex, boolean firstFrameExtract,
                               boolean discardFrame) {

        RecycledImageBuffer imageBuffer = null;
        String fname;
        // The RGBA path writes compressed image files, the raw path native image files, so the
        // existence check looks for the kind this item produces.
        if (item.useRGBAProcessingPath()) {
            fname = item.lansator.pathToCompressedImage(outputFrame, item.resolution);
        } else {
            fname = item.lansator.pathToNativeImage(outputFrame, item.resolution);
        }
        File outFile = new File(fname);

        // if an output file exists for this frame, we do not need to write it
        if (outFile.exists()) {

            // An existing file counts as written, which the truncation check in extractFrames
            // relies on, and is registered with the cache manager.
            item.slices.get(sliceIndex).lastFrameWritten = outputFrame;
            Dpa().cacheManager.addFile(item.lansator.lansatorId, outFile );

            // On the RGBA path the frame is still rendered to the surface and awaited, so each
            // released frame is matched by one awaitNewImage, as renderImage does for new frames.
            decoder.releaseOutputBuffer(outputBufIndex, item.useRGBAProcessingPath());
            if (outputSurface != null) {
                outputSurface.awaitNewImage();
            }

        } else {

            // check for the first frame of each slice and rationalize the mediaFormat values using sizes
            if (!item.useRGBAProcessingPath()) {
                // Only the first frame after setup or a format change adjusts the MediaFormat from
                // the actual buffer size.
                if (firstFrameExtract){
                    MediaFormatHelper.rationalizeMediaFormat(info.size, mediaFormat, item, outputFrame);
                }

                NativeImageDescriptor descriptor = new NativeImageDescriptor(mediaFormat);

                // restrict the buffer limit to exactly descriptor.expectedFileLength bytes
                // so that the data fits the image buffer
                ((Buffer) buf).position(info.offset);
                ((Buffer) buf).limit(info.offset + descriptor.expectedFileLength);

                // The key identifies the buffer by lansator, resolution and frame when it is taken
                // from the pool.
                String key = item.lansator.lansatorId + "," + item.resolution + "_frame_" + outputFrame;
                if (item.useRGBAProcessingPath()) key += "(JPEG)";
                int attempt = 0;

                // wait for an available imageBuffer from the pool, giving up after too many attempts
                while (imageBuffer == null) {
                    imageBuffer = Dpa().imageBufferPool.allocate(descriptor.expectedFileLength, key);
                    if (imageBuffer == null) {
                        try {
                            // After just over 1000 failed allocations at about 1 ms each, the
                            // frame is dropped and its decoder buffer released, so no task is
                            // created for it.
                            if (attempt++ > 1000) {
                                DLog.e(TAG, "we appear to be deadlocked waiting for a RecycledByteBuffer from the pool, aborting this frame");
                                decoder.releaseOutputBuffer(outputBufIndex, false);
                                return;
                            }
                            if (VERBOSE) DLog.w(TAG, "Could not allocate an imageBuffer. Trying again in 1 ms.");
                            sleep(1);
                        } catch (InterruptedException e) {
                            DLog.printErrorWithStackTrace(e);
                        }
                    }
                }
                if (VERBOSE) DLog.i(TAG, "worker allocate imageBuffer " + imageBuffer);
                // The data must be copied before releaseOutputBuffer, which hands the decoder
                // buffer back to the codec; rewind leaves the copy ready to read from position 0.
                imageBuffer.buffer().put(buf);
                ((Buffer) imageBuffer.buffer()).rewind();
            }

            // this call has differing effect depending on whether
            // it is the CodecOutputSurface render path versus the BufferInfo render path
            // as noted in the docs to releaseOutputBuffer
            if (item.useRGBAProcessingPath()) renderImageCompressedPath.start();
            // With true the frame is sent to the output surface for rendering; with false the
            // buffer is only returned, its contents having been copied above.
            decoder.releaseOutputBuffer(outputBufIndex, item.useRGBAProcessingPath());

            // render or otherwise process the image
            renderImage(outputSurface, item, outputFrame, sliceIndex, mediaFormat, imageBuffer, discardFrame);
        }
    }

    /**
     * set when an RGBA image could not be read back from the output surface;
     * reset at top of processWorkItem
     */
    private boolean abortProcessingDueToRGBAReadbackFailure = false;

    /**
     * turn the decoded frame into a CompressAndWriteTask and queue it for the write worker.
     * On the RGBA path the frame is read back from the output surface into a bitmap,
     * otherwise the native image buffer is passed on.
     */
    private void renderImage(CodecOutputSurface outputSurface, DpaWorkItem item,
                             int outputFrame, int sliceIndex, MediaFormat mediaFormat,
                             RecycledImageBuffer imageBuffer, boolean discardFrame) {

        CompressAndWriteTask task;

        if (item.useRGBAProcessingPath()) {
            // A failed wait produces no task; the flag stops the rest of this item's slices.
            if (!outputSurface.awaitNewImage()) {
                String msg = "timeout rendering RGBA image, aborting processing " + item;
                DLog.e(TAG, msg);
                // checked in extractFrames and processWorkItem to stop processing this item
                abortProcessingDueToRGBAReadbackFailure = true;
                renderImageCompressedPath.stop();
                return;
            }

            // the new image is awaited even for dropped frames;
            // do not compress the frames this item decides to drop
            if (discardFrame) return;

            String fname = item.lansator.pathToCompressedImage(outputFrame, item.resolution);
            outputSurface.drawImage(true);
            ByteBuffer image = retrieveImage(item);
            Bitmap bitmap = null;
            int width = item.lansator.isLocal ? item.lansator.magic.getCameraWidth() : item.lansator.getWidth(item.resolution);
            int height = item.lansator.isLocal ? item.lansator.magic.getCameraHeight() : item.lansator.getHeight(item.resolution);
            // The bitmap has the same width and height as retrieveImage used, so the width x
            // height x 4 bytes read back fill it exactly.
            bitmap = Bitmap.createBitmap(
                    width,
                    height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(image);

            task = new CompressAndWriteTask(fname, bitmap, outputFrame, item, sliceIndex);
            renderImageCompressedPath.stop();

        } else {

            // do not write the frames this item decides to drop
            if (discardFrame) return;

            String fname = item.lansator.pathToNativeImage(outputFrame, item.resolution);

            // The task now owns the pooled buffer; compressAndWrite returns it to the pool.
            task = new CompressAndWriteTask(fname, mediaFormat, imageBuffer, outputFrame, item, sliceIndex);
        }

        boolean successful = false;
        // A full queue is retried every 1 ms while the worker runs; if the worker is paused and
        // the queue is full, the pooled buffer goes back to the pool and the frame is dropped.
        while (!successful) {
            try {
                successful = Dpa().compressAndWriteQueue().offer(task);
                if (!successful && !isPaused) {
                    // queue is full, wait and try again
                    sleep(1);
                } else {
                    if (!successful && imageBuffer != null) {
                        try {
                            Dpa().imageBufferPool.deallocate(imageBuffer);
                        } catch (Throwable e) {
                            DLog.printErrorWithStackTrace(e);
                        }
                    }
                    break;
                }
            } catch (InterruptedException e) {
                DLog.printErrorWithStackTrace(e);
                if (!successful ) {
                    // the offer failed, put the item back
                    Dpa().addWorkItemToQueuesAndSets(item);
                }
                break;
            }
        }
    }

    /**
     *  read back the RGBA pixels of the image currently rendered in the GL context
     */
    private ByteBuffer retrieveImage(DpaWorkItem item) {
        // Reads RGBA bytes from the current GL framebuffer into a new heap buffer. Example: 1280 x
        // 720 x 4 bytes per pixel gives 3,686,400 bytes.
        int bytesPerPixel = 4;
        int width = item.lansator.isLocal ? item.lansator.magic.getCameraWidth() : item.lansator.getWidth(item.resolution);
        int height = item.lansator.isLocal ? item.lansator.magic.getCameraHeight() : item.lansator.getHeight(item.resolution);
        ByteBuffer buf = ByteBuffer.allocate(width * height * bytesPerPixel);

        ((Buffer) buf).rewind();
        // make sure rendering has finished before reading the pixels
        GLES20.glFinish();

        // glReadPixels returns rows starting from the bottom of the framebuffer, as OpenGL
        // defines.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, buf);

        ((Buffer) buf).rewind();

        return buf;
    }

    /**
     compress or write the image of a task to its file, then report progress
     */
    private void compressAndWrite(CompressAndWriteTask task) {
        DpaWorkItem item = task.item;
        // A task without an item only carries a buffer to give back to the pool.
        if (item == null) {
            // nothing to write, just return the image buffer to the pool
            if (task.imageBuffer != null) {
                try {
                    Dpa().imageBufferPool.deallocate(task.imageBuffer);
                } catch (Throwable e) {
                    DLog.printErrorWithStackTrace(e);
                }
            }
        } else if (cancelItem != item && !isPaused) {
            DpaWorkItem$Slice slice = item.slices.get(task.sliceIndex);
            startProfilingCompress(item);
            slice.compressAndWriteTimer.start();
            // write to a temporary file first, then rename it to the final path
            String tempPath = item.lansator.pathToTemporaryFile(task.path);
            if (task.bitmapImage != null && !task.bitmapImage.isRecycled()) {
                if (transcoder == null) {
                    transcoder = new JPEGTranscoder();
                    transcoder.CreateCompressor();
                }
                if (item.lansator.isLocal) {
                    // Each frame of a local lansator has its own transformation parameters, looked
                    // up by frame number.
                    TransformationParameters parameters = item.lansator.transformParameters.get(task.frameNumber);
                    float globalScale = item.lansator.globalScale;
                    boolean flipVertically = item.lansator.flipVertically;
                    // The destination bitmap is reused and reallocated only when it is missing,
                    // recycled or of a different size from the magic image.
                    if (outputImage_ == null || outputImage_.isRecycled()
                            || outputImage_.getWidth() != item.lansator.getMagic().getWidth()
                            || outputImage_.getHeight() != item.lansator.getMagic().getHeight()) {
                        outputImage_ = Bitmap.createBitmap(item.lansator.getMagic().getWidth(),
                                item.lansator.getMagic().getHeight(), Bitmap.Config.ARGB_8888);
                    }
                    transformRGBAImage(task.bitmapImage, outputImage_, parameters, globalScale, flipVertically, item);
                } else {
                    outputImage_ = task.bitmapImage;
                }
                // JPEG quality 85 is used for both local and remote frames.
                transcoder.encodeJPEGtoFile(outputImage_, tempPath, 85, false, item.lansator.isLocal, false);
                if (item.lansator.isLocal) {
                    // The listener gets the untransformed source bitmap, before it is recycled
                    // below.
                    onProcessingSliceProgressWithImage(item, task.sliceIndex, task.frameNumber,
                            new LansatorImage(task.bitmapImage));
                }
                task.bitmapImage.recycle();
            } else {
                new NativeImage(task.imageBuffer.buffer(), task.format).saveNativeImageToFile(tempPath);
                // Any compressed image for the same frame is removed once the native image is
                // written.
                removeCompressedImage(item, task.frameNumber);
                try {
                    if (VERBOSE) DLog.i(TAG, "worker deallocates imageBuffer " + task.imageBuffer);
                    Dpa().imageBufferPool.deallocate(task.imageBuffer);
                } catch (Throwable e) {
                    DLog.e(TAG, "deallocation failure in imageBuffer " + task.imageBuffer);
                    DLog.printErrorWithStackTrace(e);
                }
            }
            File tempFile = new File(tempPath);
            File outFile = new File(task.path);
            tempFile.renameTo(outFile);
            Dpa().cacheManager.addFile(item.lansator.lansatorId, outFile);
            stopProfilingCompress(item);
            slice.compressAndWriteTimer.stop();
            onProcessingSliceProgress(item, slice.index, task.frameNumber);
            // Completion is checked before lastFrameWritten is updated.
            if (task.frameNumber == item.finalFrameNumber(task.sliceIndex)) {
                onProcessingSliceComplete(item, task.sliceIndex);
            }
            slice.lastFrameWritten = task.frameNumber;
            // Writing timing is logged for every tenth frame only, and only when VERBOSE.
            if (VERBOSE && task.frameNumber % 10 == 0) {
                DLog.i(TAG, "timer " + slice.compressAndWriteTimer.toString(true) + " " + task.path);
            }
        } else {
            if (VERBOSE) DLog.i(TAG, "worker quitting compressAndWrite task " + item + " frame " + task.frameNumber);
            // Resetting the slice to DOWNLOADED and requeuing the item lets it be processed again
            // after a cancel or pause.
            synchronized (item) {
                item.slices.get(task.sliceIndex).sliceState = DpaWorkItem$ItemState.DOWNLOADED;
                item.resolveItemState();
            }
            if (task.imageBuffer != null) {
                try {
                    Dpa().imageBufferPool.deallocate(task.imageBuffer);
                } catch (Throwable e) {
                    DLog.printErrorWithStackTrace(e);
                }
            }
            Dpa().addWorkItemToQueuesAndSets(item);
        }
    }

    /**
     poll for a compress and write task and execute it,
     returns true if a task was executed
     */
    private boolean writeNextTask() {
        boolean result = false;
        // A non-blocking poll: an empty queue returns false at once and run goes on to
        // downloading.
        CompressAndWriteTask task = Dpa().compressAndWriteQueue().poll();
        if (task != null) {
            if (VERBOSE) DLog.i(TAG, "polling compressAndWrite " + task);
            compressAndWrite(task);
            result = true;
        }
        return result;
    }

    /**
     draw the stabilized and scaled source bitmap into the target bitmap
     */
    private void transformRGBAImage(Bitmap source, Bitmap target, TransformationParameters parameters, float globalScale,
                                    boolean flipVertically, DpaWorkItem item) {
        // The canvas and paint are created once and reused for every frame of the worker.
        if (offscreenCanvas_ == null) {
            offscreenCanvas_ = new Canvas();
        }
        offscreenCanvas_.setBitmap(target);
        // The matrix maps the source size onto the size of the target bitmap's magic image.
        transformationParametersToMatrix(parameters, globalScale, flipVertically, source.getWidth(), source.getHeight(), item);
        offscreenCanvas_.setMatrix(imageStabilizationMatrix);
        if (mPaint_ == null) {
            mPaint_ = new Paint();
            mPaint_.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        }
        // Drawn with bitmap filtering and dithering so that scaled and rotated frames are
        // smoothed.
        offscreenCanvas_.drawBitmap(source, 0.0f, 0.0f, mPaint_);
    }

    private Bitmap transformRGBAImageWithBitmap(Bitmap source, TransformationParameters parameters, float globalScale,
                                                boolean flipVertically, DpaWorkItem item) {
        // Same mapping as transformRGBAImage, but createBitmap makes a new bitmap, cropped to the
        // magic width and height, with filtering on.
        transformationParametersToMatrix(parameters, globalScale, flipVertically, source.getWidth(), source.getHeight(), item);
        return Bitmap.createBitmap(source, 0, 0, item.lansator.getMagic().getWidth(), item.lansator.getMagic().getHeight(),
                imageStabilizationMatrix, true);
    }

    /**
     build imageStabilizationMatrix from the transformation parameters,
     mapping a width x height source image onto the magic image size
     */
    private void transformationParametersToMatrix(TransformationParameters parameters, float globalScale,
                                                  boolean flipVertically, int width, int height, DpaWorkItem item) {
        // Points go through these steps in order: move the source center to the origin, negate
        // both coordinates if flipVertically, apply the vislib transform, scale by globalScale,
        // scale to the magic size, and move to the magic center. Example with an identity
        // transform, scale 1 and a 1920 x 1080 source onto 1280 x 720: (960, 540) becomes (0, 0)
        // and lands at (640, 360).
        if (imageStabilizationMatrix == null) {
            imageStabilizationMatrix = new Matrix();
        }
        imageStabilizationMatrix.reset();
        // The nine values fill the Android matrix in row-major order through setValues.
        FloatVec transform = VislibJavaHelper.getTransformForParameters(parameters).getTransform();
        float[] values = new float[9];
        for (int i = 0; i < 9; i++) {
            values[i] = transform.get(i);
        }
        imageStabilizationMatrix.setValues(values);
        if (VERBOSE) {
            DLog.d("matrixValues", imageStabilizationMatrix.toShortString());
            DLog.d("matrixInfo", "Scale: " + VislibJavaHelper.getScale(parameters) + ", Theta: "
                    + VislibJavaHelper.getTheta(parameters) + ", Tx: " + VislibJavaHelper.getX(parameters) + ", Ty: "
                    + VislibJavaHelper.getY(parameters));
            DLog.d("globalScale", "globalScale: " + globalScale);
        }
        // postScale and postTranslate act after the current mapping, preScale and preTranslate
        // before it, which gives the order described above.
        imageStabilizationMatrix.postScale(globalScale, globalScale);
        if (flipVertically) {
            imageStabilizationMatrix.preScale(-1.0f, -1.0f);
        }
        imageStabilizationMatrix.preTranslate(-width / 2.0f, -height / 2.0f);
        imageStabilizationMatrix.postScale((float) item.lansator.getMagic().getWidth() / width,
                (float) item.lansator.getMagic().getHeight() / height);
        imageStabilizationMatrix.postTranslate(item.lansator.getMagic().getWidth() / 2.0f,
                item.lansator.getMagic().getHeight() / 2.0f);
    }

    /**
     draw the top bitmap scaled by 4 over the center of the base bitmap
     */
    private Bitmap overlay(Bitmap base, Bitmap top) {
        // The top bitmap is scaled four times about its own center and then shifted by half the
        // base size. Example: a 100 x 100 top on a 1000 x 800 base puts its center (50, 50) at
        // (550, 450).
        Matrix matrix = new Matrix();
        matrix.setScale(4.0f, 4.0f, top.getWidth() / 2, top.getHeight() / 2);
        matrix.postTranslate(base.getWidth() / 2, base.getHeight() / 2);
        // The result is a new bitmap of the base's size and config, and the inputs are left
        // unchanged.
        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, new Matrix(), null);
        canvas.drawBitmap(top, matrix, null);
        return result;
    }

    /**
     log the md5 checksum of a file
     */
    private void displayFileChecksum(String path) {
        // Runs an md5 command on the path as a separate process and logs each output line when
        // VERBOSE.
        String line = null;
        String command = "md5 " + path;
        if (VERBOSE) DLog.w(TAG, command);
        Process process;
        try {
            process = Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            DLog.printErrorWithStackTrace(e);
            process = null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        do {
            try {
                line = reader.readLine();
                if (VERBOSE && line != null) DLog.w(TAG, "md5: " + line);
            } catch (IOException e) {
                DLog.printErrorWithStackTrace(e);
            }
        } while (line != null);
    }

    /**
     return true if this worker is the one process worker,
     this worker becomes the process worker when this
     method is called and no process worker exists yet
     */
    private boolean isProcessWorker() {
        // The first worker to get here while processWorker is null takes the role under the lock;
        // the static field keeps it for every later caller.
        synchronized (isProcessWorker) {
            if (processWorker == null) {
                processWorker = this;
            }
        }
        // The local variable hides the field of the same name; run stores the result in the field.
        boolean isProcessWorker = (processWorker == this);
        if (VERBOSE && isProcessWorker) {
            DLog.i(TAG, "process worker is " + processWorker);
        }
        return isProcessWorker;
    }

    /**
     return true if this worker is the one write worker,
     this worker becomes the write worker when this
     method is called and no write worker exists yet
     */
    private boolean isWriteWorker() {
        // Same claim rule as isProcessWorker, applied to the write worker role.
        synchronized (isWriteWorker) {
            if (writeWorker == null) {
                writeWorker = this;
            }
        }
        boolean isWriteWorker = (writeWorker == this);
        if (VERBOSE && isWriteWorker) {
            DLog.i(TAG, "write worker is " + writeWorker);
        }
        return isWriteWorker;
    }

    /**
     Remove a lansator compressed image if existing
    */
    private void removeCompressedImage(DpaWorkItem item, int index) {
        // Deletes the compressed image of this frame at this resolution if one exists.
        File f = new File(item.lansator.pathToCompressedImage(index, item.resolution));
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     poll for an item to process and process it,
     returns true if an item was processed
     */
    private boolean processNextItem() {
        boolean result = false;
        DpaWorkItem item = null;
        // The same peek, mark active, then poll pattern as downloadNextItem, so the item is always
        // either queued or active.
        synchronized (Dpa().processQueue()) {
            item = Dpa().processQueue().peek();
            if (item != null) {
                Dpa().addActiveProcess(item);
                Dpa().processQueue().poll();
            }
        }
        if (item != null) {
            result = true;
            if (VERBOSE) Dpa().dumpQueues("after polling process  " + item);
            // Processing runs on this thread, and the worker does no downloading until it returns.
            processWorkItem(item);
        }
        return result;
    }

    /**
     command DpaWorker thread to pause activity. this is asynchronous;
     haveReachedPausedState is set once the worker has paused.
     */
    public void pauseWorker() {
        if (VERBOSE) DLog.i(TAG, "worker " + this + " commanded to pause");
        // No notify is needed: the worker sees the flag at its next check and only then sets
        // haveReachedPausedState, so callers can poll that field to know the pause took effect.
        synchronized (isPaused) {
            isPaused = true;
            haveReachedPausedState = false;
        }
        if (VERBOSE) DLog.i(TAG, "worker " + this + " pausing");
    }

    /**
     call a synchronized action in order to resume the thread
     */
    public void resumeWorker() {
        if (VERBOSE) DLog.i(TAG, "worker " + this + " commanded to resume");
        // The flag changes and notify happen on the worker's own monitor, which run holds while
        // re-checking isPaused before wait, so a resume cannot slip in between that check and the
        // wait.
        synchronized (this) {
            isPaused = false;
            haveReachedPausedState = false;
            this.notify();
        }
        if (VERBOSE) DLog.i(TAG, "worker " + this + " resuming");
    }

    @Override
    public void run() {
        // Runs on the worker's own thread: it caches the agent, tags the thread with its id,
        // claims a role, and then loops until termination, doing one unit of work per pass.
        Dpa();
        VERBOSE = false;
        threadId = android.os.Process.myTid();
        TAG = "DpaWorker-" + threadId;
        setName(TAG);
        isProcessWorker = isProcessWorker();
        // A worker that took the process role does not also try for the write role.
        isWriteWorker = !isProcessWorker ? isWriteWorker() : false;
        emitHeartbeat();
        while (!terminationRequested) {
            if (isPaused) {
                haveReachedPausedState = true;
                try {
                    synchronized (this) {
                        // The flag is checked again under the monitor, so a resume made after the
                        // check above does not leave the thread waiting.
                        if (isPaused) wait();
                    }
                    // An interruption while waiting skips this continue and reaches the break,
                    // which ends the thread.
                    continue;
                } catch (InterruptedException e) {
                    // interrupted while paused, stop the worker
                }
            } else {
                // The process worker tries the process queue and the write worker the write queue;
                // the other workers skip this step. Short-circuit evaluation means a download is
                // tried only when that step did no work.
                boolean didWork = isProcessWorker ? processNextItem() : (isWriteWorker && writeNextTask());
                if (didWork || downloadNextItem()) {
                    continue;
                }
                try {
                    // Sleeps 10 ms when there was nothing to do; an interruption here also ends
                    // the loop.
                    sleep(10);
                    continue;
                } catch (InterruptedException e) {
                    DLog.printErrorWithStackTrace(e);
                }
            }
            break;
        }
    }

    private Response.ErrorListener tweenErrorListener(final DpaWorkItem item) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors without a network response are dropped silently, the others are logged
                // only when VERBOSE.
                if (error == null || error.networkResponse == null) {
                    return;
                }
                if (VERBOSE) {
                    DLog.e(TAG, "response error for lansator tweens " + item.lansator.lansatorId
                            + " " + error.getMessage());
                }
            }
        };
    }

    private Response.Listener<byte[]> tweenResponseListener(final DpaWorkItem item) {
        return new Response.Listener<byte[]>() {

            @Override
            public void onResponse(final byte[] response) {
                // The downloaded tween bytes are handed to the agent's executor together with
                // their item.
                Dpa().executor().setTweenMagic(response, item);
            }
        };
    }

    /**
     * handle an error during the download of a slice
     * @param numberOfExpectedBytes the size of the file on the device when the request was made
     */
    private Response.ErrorListener downloadErrorListener(final DpaWorkItem item, final DpaWorkItem$Slice slice, final int traversalIndex, final long numberOfExpectedBytes) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError lansatorError) {
                // The message is only logged, and only when VERBOSE.
                String msg = "error during download of " + item + " slice " + slice.index;
                if (VERBOSE) msg += "\n" + lansatorError.toString();
                if (lansatorError.networkResponse != null) {
                    msg += " status code " + lansatorError.networkResponse.statusCode;
                } else {
                    msg += " error networkResponse is null";
                }

                if (VERBOSE) DLog.i(TAG, "download error for " + item + " " + msg);

                // The slice goes back to INITIAL and the item is requeued; the next attempt
                // resumes from the length of the file already on disk.
                abortDownloading(item, slice);
                reportProfilingDownload();
            }
        };
    }

    /**
     abandon the download of a slice, reset its state and put the item back on the queues
     */
    final void abortDownloading(DpaWorkItem item, DpaWorkItem$Slice slice) {
        // Clearing cancelItem here consumes a pending cancel request, along with abandoning this
        // slice.
        cancelItem = null;
        if (VERBOSE) DLog.i(TAG, "cancelling download " + item + " slice " + slice.index);
        synchronized (item) {
            slice.sliceState = DpaWorkItem$ItemState.INITIAL;
            item.resolveItemState();
            item.dpaWorkerDownload = null;
        }
        // The item is reported finished and removed from the active downloads before it is
        // requeued, so it can be picked up as a new download.
        Dpa.downloadIsFinished(item);
        Dpa.removeActiveDownload(item);
        Dpa().addWorkItemToQueuesAndSets(item);
    }

    /**
     * verify that the expected number of bytes was downloaded for the slice,
     * then report the slice and request the next one
     */
    private Response.Listener<byte[]> downloadResponseListener(final int expectedBytes, final DpaWorkItem item, final int sliceIndex, final int traversalIndex, final String outputPath) {
        return new Response.Listener<byte[]>() {

            @Override
            public void onResponse(byte[] response) {

                // Completion is judged by the length of the file on disk, not by the size of the
                // response array.
                long numberOfDownloadedBytes = item.outputFile.length();

                if (VERBOSE) DLog.i(TAG, "downloadResponseListener for " + item.toString() + " slice " + sliceIndex + " expectedBytes " + Timer.commafy(expectedBytes) + " bytes; received " + Timer.commafy(numberOfDownloadedBytes));
                // Example: 500,000 bytes expected and 499,000 on disk leads to deleting the file;
                // the slice is still reported downloaded below and the chain moves on to the next
                // slice.
                if (numberOfDownloadedBytes < expectedBytes) {
                    DLog.w(TAG, "downloadResponseListener never received the expected number of "
                            + expectedBytes
                            + " bytes for item "
                            + item.toString() + " slice " + sliceIndex);
                    // delete the incomplete file
                    File outFile = new File( outputPath );
                    if (outFile.exists()) {
                        DLog.w(TAG, "320 slice file found at " + outputPath + " DELETING");
                        outFile.delete();
                    } else {
                        DLog.w(TAG, "NO 320 slice file found at " + outputPath);
                    }

                }

                onDownloadSliceComplete(item, sliceIndex);
                requestNextSliceDownload(item, traversalIndex);
                reportProfilingDownload();
            }
        };
    }

    private Response.ProgressListener downloadProgressListener(final DpaWorkItem item, final int sliceIndex) {
        return new Response.ProgressListener() {
            @Override
            public void onProgress(long transferredBytes, long totalSize) {
                // Forwards the bytes transferred so far; totalSize is not passed on.
                onDownloadSliceProgress(item, sliceIndex, transferredBytes);
            }
        };
    }

    /**
     mark an item to be cancelled by this worker, can be called from anywhere
     */
    public void cancelWorkItem(DpaWorkItem item) {
        // The cancel is acted on where the download, processing and write steps compare their item
        // with cancelItem.
        this.cancelItem = item;
    }

    @Override
    public void onDownloadComplete(DpaWorkItem item) {
        // The item state and owner change together under the item's monitor.
        synchronized (item) {
            item.itemState = DpaWorkItem$ItemState.DOWNLOADED;
            item.dpaWorkerDownload = null;
        }
        if (VERBOSE) DLog.i(TAG, "onDownloadComplete " + item.toString());
        Dpa().downloadIsFinished(item);
        stopProfilingDownload(item);
        item.downloadElapsedTimer.stop();

        currentDownloads.remove(item);
        Dpa().removeActiveDownload(item);
        // Listener exceptions are caught and logged, so a faulty listener does not stop the
        // worker; most of the callbacks below do the same.
        if (Dpa().listener != null) {
            try {
                Dpa().listener.onDownloadComplete(item);
            } catch (Exception e) {
                DLog.e(TAG, "dpa listener had uncaught exception " + e.getMessage());
            }
        }
        reportProfilingDownload();
    }

    @Override
    public void onDownloadSliceComplete(DpaWorkItem item, int sliceIndex) {
        synchronized (item) {
            item.slices.get(sliceIndex).sliceState = DpaWorkItem$ItemState.DOWNLOADED;
            item.resolveItemState();
        }
        item.slices.get(sliceIndex).downloadTimer.stop();

        if (VERBOSE) DLog.i(TAG, "onDownloadSliceComplete " + item + " slice " + sliceIndex + " " + item.slices.get(sliceIndex).downloadTimer);
        // The item is queued for processing as soon as any slice is downloaded, and the contains
        // check keeps it from being queued twice.
        if (!Dpa().processQueue().contains(item)) {
            Dpa().processQueue().add(item);
        }
        if (Dpa().listener != null) {
            try {
                Dpa().listener.onDownloadSliceComplete(item, sliceIndex);
            } catch (Exception e) {
                DLog.e(TAG, "dpa listener had uncaught exception " + e.getMessage());
            }
        }
        // When no slice is still downloading, the whole item is completed here.
        if (!item.isActiveDownloading()) {
            // the last slice download has finished
            onDownloadComplete(item);
        }
    }

    @Override
    public void onDownloadSliceProgress(DpaWorkItem item, int sliceIndex, long bytesDownloaded) {
        if (Dpa().listener != null) {
            try {
                Dpa().listener.onDownloadSliceProgress(item, sliceIndex, bytesDownloaded);
            } catch (Exception e) {
                DLog.e(TAG, "dpa listener had uncaught exception " + e.getMessage());
            }
        }
    }

    @Override
    public void onDownloadSliceStarted(DpaWorkItem item, int sliceIndex) {
        if (VERBOSE) DLog.i(TAG, "onDownloadSliceStarted " + item + " slice " + sliceIndex);
        if (Dpa().listener != null) {
            try {
                Dpa().listener.onDownloadSliceStarted(item, sliceIndex);
            } catch (Exception e) {
                DLog.e(TAG, "dpa listener had uncaught exception " + e.getMessage());
            }
        }
    }

    @Override
    public void onError(DpaWorkItem item, DpaWorkItemListener$ErrorCode errorCode, String errorMessage) {
        if (VERBOSE) DLog.e(TAG, "onError " + item + " " + errorCode + " " + errorMessage);
        if (Dpa().listener != null) {
            // Unlike most callbacks here, this call has no try and catch around the listener.
            Dpa().listener.onError(item, errorCode, errorMessage);
        }

        // An error takes the item out of both active sets, so the agent no longer counts it as
        // downloading or processing.
        Dpa().removeActiveDownload(item);
        Dpa().removeActiveProcess(item);

    }

    @Override
    public void onLansatorRemoved(String lansatorId, List<DpaWorkItem> removedItems) {
        if (VERBOSE) DLog.i(TAG, "onLansatorRemoved " + lansatorId);
        if (Dpa().listener != null) {
            Dpa().listener.onLansatorRemoved(lansatorId, removedItems);
        }
    }

    @Override
    public void onProcessingComplete(DpaWorkItem item) {
        // All completion steps, including the listener call, run while holding the item's monitor.
        synchronized (item) {
            item.itemState = DpaWorkItem$ItemState.PROCESSED;
            item.dpaWorkerProcess = null;
            item.totalTimer.stop();
            item.processElapsedTimer.stop();

            Dpa().setCacheHasChanged(true);
            if (VERBOSE) DLog.i(TAG, "DpaWorker onProcessingComplete move item " + item + " from active to loaded");
            // count the frames written, used for the time per frame
            int resultsCount = 0;
            // For the LOW resolution, the low-resolution slice's lastFrameWritten is used;
            // otherwise the lastFrameWritten values of all slices are added up.
            if (item.resolution == DpaWorkItem$Resolution.LOW) {
                resultsCount = item.slices.get(item.lansator.lowResolutionSliceIndex).lastFrameWritten;
            } else {
                for (DpaWorkItem$Slice slice : item.slices) {
                    resultsCount += slice.lastFrameWritten;
                }
            }
            long nsPerFrame = 0;
            // The division is guarded against a zero count. Example: an elapsed time of
            // 2,000,000,000 ns and a count of 100 give 20,000,000 ns per frame.
            if (resultsCount > 0) {
                nsPerFrame = item.processElapsedTimer.elapsedTime() / resultsCount;
            }
            if (VERBOSE) DLog.i(TAG, "Completed download/processing " + item + " " + item.downloadElapsedTimer + item.processElapsedTimer + Timer.commafy(nsPerFrame) + " ns processing per frame");
            Dpa().addProcessedWorkItem(item);
            Dpa().removeActiveWorkItem(item);

            if (Dpa().listener != null) {
                try {
                    if (VERBOSE) DLog.i(TAG, "calling listener.onProcessingComplete(" + item + ")");
                    Dpa().listener.onProcessingComplete(item);
                } catch (Exception e) {
                    DLog.e(TAG, "dpa listener had uncaught exception " + e.getMessage());
                }
            } else {
                if (VERBOSE) DLog.i(TAG, "DpaWorker " + item + " no listener to call");
            }
        }
        reportProfilingProcess();
    }

    /**
     * mark the slice as processed and complete the item when all slices are processed
     */
    @Override
    public void onProcessingSliceComplete(DpaWorkItem item, int sliceIndex) {

        // The early return makes repeated calls harmless, such as one from the truncation check in
        // extractFrames and one from compressAndWrite for the same slice.
        if (item.slices.get(sliceIndex).sliceState == DpaWorkItem$ItemState.PROCESSED) return;

        synchronized (item) {
            item.slices.get(sliceIndex).sliceState = DpaWorkItem$ItemState.PROCESSED;
            item.resolveItemState();
        }
        item.slices.get(sliceIndex).processTimer.stop();
        if (VERBOSE) DLog.i(TAG, "onProcessingSliceComplete " + item + " slice " + sliceIndex + " " + item.slices.get(sliceIndex).processTimer);

        if (Dpa().listener != null) {
            try {
                Dpa().listener.onProcessingSliceComplete(item, sliceIndex);
            } catch (Exception e) {
                DLog.e(TAG, "dpa listener had uncaught exception " + e.getMessage());
            }

        }

        // The item completes once every slice has finished processing.
        if (item.hasCompletedProcessing()) {
            onProcessingComplete(item);
        }
    }

    @Override
    public void onProcessingSliceProgress(DpaWorkItem item, int sliceIndex, int frameNumber) {
        if (Dpa().listener != null) {

            try {
                Dpa().listener.onProcessingSliceProgress(item, sliceIndex, frameNumber);
            } catch (Exception e) {
                DLog.e(TAG, "dpa listener had uncaught exception " + e.getMessage());
            }

        }
    }

    @Override
    public void onProcessingSliceProgressWithImage(DpaWorkItem item, int sliceIndex, int frameNumber, LansatorImage image) {
        if (Dpa().listener != null) {
            try {
                Dpa().listener.onProcessingSliceProgressWithImage(item, sliceIndex, frameNumber, image);
            } catch (Exception e) {
                DLog.e(TAG, "dpa listener had uncaught exception " + e.getMessage());
            }
        }
    }

    @Override
    public void onProcessingSliceStarted(DpaWorkItem item, int sliceIndex) {
        if (VERBOSE) DLog.i(TAG, "onProcessingSliceStarted " + item + " slice " + sliceIndex);
        if (Dpa().listener != null) {
            try {
                Dpa().listener.onProcessingSliceStarted(item, sliceIndex);
            } catch (Exception e) {
                DLog.e(TAG, "dpa listener had uncaught exception " + e.getMessage());
            }
        }
    }

    @Override
    public void onWarning(DpaWorkItem item, DpaWorkItemListener$ErrorCode errorCode, String warningMessage) {
        if (VERBOSE) DLog.e(TAG, "onWarning " + item + " " + errorCode + " " + warningMessage);
        if (Dpa().listener != null) {
            Dpa().listener.onWarning(item, errorCode, warningMessage);
        }
    }

    private void saveImageToFlash(DpaWorkItem item, int outputFrame, RecycledImageBuffer imageBuffer, MediaFormat mediaFormat) {
        // Writes the native image into a folder named foo under external storage; mkdir creates
        // only that last directory level.
        String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/foo/";
        File dir = new File(dirName);
        dir.mkdir();
        NativeImage image = new NativeImage(imageBuffer.buffer(), mediaFormat);
        // The file name joins the lansator id, the resolution and the frame number.
        String suffix = item.lansator.lansatorId + "_" + item.resolution + "_frame_" + outputFrame + ".native";
        String fname = dirName + suffix;
        image.saveNativeImageToFile(fname);
    }

    /**
     request the worker thread to stop; run() checks this flag on each loop
     */
    public void terminate() {
        // The loop in run reads this flag at the top of each pass, so the worker stops after its
        // current unit of work.
        synchronized (terminationRequested) {
            terminationRequested = true;
        }
    }

    @Override
    public String toString() {
        // Reports the thread id and any pause, processor and writer flags.
        return "DpaWorker thread " +  threadId  + (isPaused ? "paused " :  "") + (isProcessWorker ? "processor " : "") + (isWriteWorker ? "writer " : "");
    }


}
