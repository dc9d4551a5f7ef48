/*
 * Queues processing requests on the application's shared processing queue and reports progress and
 * the outcome through a ProcessingCallback. processEntry shows an optional progress dialog, builds
 * a Runnable and places it on the queue, replacing the waiting unit when no room is left. When a
 * stored lansator is given, the run copies its files to a temp folder, starts the vislib pipeline
 * and queues a DpaWorkItem under a temporary listener that copies results back and restores the
 * previous listener. Without one, extractMpegFrames converts the h.264 source through a relaying
 * callback. Fields such as mCallback, isProcessing and the dialog are shared between the caller
 * and the queued run.
 */
package com.beltevik.lansator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.WindowManager;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.MJPEGUtils.LansatorMovieProcessor;
import com.beltevik.lansator.feed.FeedItem;

import beltevik.vislib.BoolVec;
import beltevik.vislib.StabilizationData;
import beltevik.vislib.TransformationParametersVec;
import beltevik.vislib.VislibJavaHelper;
import beltevik.vislib.VisualizationMeshStorage;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
    LansatorProcessor takes in the source h.264, decodes it,
    then re-encodes it as an MJPEG and performs the
    preview processing and writes out the stored lansator
    representation the user views in the feed.

**/


public class LansatorProcessor {

    // default verbosity
    private static final boolean VERBOSE = false;
    private static final String TAG = "LansatorProcessor";


    boolean shouldProcess;

    // global scale passed to frame extraction
    float[] global_scale;

    boolean[] droppedOnline;
    /**
     * init sets this to null, and processEntry passes it unchanged to extractMpegFrames.
     */
    BoolVec droppedOffline;

    // where the source is converted to MJPEG
    public LansatorMovieProcessor fmp;
    /**
     * Given a new storage on each stored-lansator run and shared with the pipeline and its
     * progress callbacks; the MJPEG path passes whatever value it holds at that moment.
     */
    VisualizationMeshStorage mesh;


    TransformationParametersVec tpv;
    StabilizationData sd;

    /**
     * Set true when a request is made; cleared on work-item error, on removal, on MJPEG-path
     * finish and on extraction failure.
     */
    boolean isProcessing;
    public ProgressDialog progress;
    /**
     * Holds the callback of the latest processEntry call; the MJPEG relay reads this field as each
     * event arrives, so a later request redirects the events of an earlier run.
     */
    ProcessingCallback mCallback;
    boolean hasProgressIndicator;
    Context context;
    /**
     * Raised by stopProcessing and cleared each time processEntry starts a request.
     */
    boolean wantToStopProcessing_;

    /**
     * Single-permit semaphore made by init and dropped by cleanup.
     */
    Semaphore lock;

    LansatorProcessingQueue fpq = null;

    boolean flipVertically = false;
    /**
     * Keeps this default until a stored-lansator run replaces it with the recording's orientation.
     */
    int cameraOrientation = 90;
    boolean indicatorVisible;

    /**
     * Reported as the slice index in every MJPEG-path finish callback.
     */
    int mSliceIndex = -1;

    boolean processingLocalLansator;

    /**
    Constructor
     **/
    public LansatorProcessor(Context context, boolean shouldShowProgress) {
        // init runs first because it resets hasProgressIndicator to false; the assignment below
        // must come after it to take effect.
        init();
        this.context = context;
        this.hasProgressIndicator = shouldShowProgress;
        // processEntry creates its own local LansatorMovieProcessor for each run, so this instance
        // is not the one used for extraction.
        fmp = new LansatorMovieProcessor();
    }

    /**
     * Marks a lansator whose queued work was replaced as no longer processing and as forced to stop.
     * If it is not in the feed, nothing changes.
     */
    private void resetState(String lansatorId) {
        FeedItem feedItem = AppController.getFeedItemById(lansatorId);
        if (feedItem != null) {
            feedItem.setProcessing(false);
            feedItem.setForcedToStopProcessing(true);
        }
    }


    /**
     * Only drops the references; after this, lock stays null until init runs again.
     */
    public void cleanup() {
        if(fmp != null) {
            fmp = null;
        }
        if(lock != null) {
            lock = null;
        }
    }

    /**
     * Both files live at storedUUID/lansatorId/<name>. A missing file is skipped, and a failed delete
     * is ignored.
     */
    void deleteTempFiles(String storedUUID, String lansatorId, String mJPEGFilename, String mJPEGIndexFilename) {

        File mjpeg = new File(storedUUID + File.separator + lansatorId + File.separator + mJPEGFilename);

        if (mjpeg.exists()) {
            mjpeg.delete();
        }

        File mjpegIndex = new File(storedUUID + File.separator + lansatorId + File.separator + mJPEGIndexFilename);

        if (mjpegIndex.exists()) {
            mjpegIndex.delete();
        }
    }


    /**
     * When there is no indicator, or the app state is APP_BACKGROUND, it returns at once and
     * leaves the dialog, progress and indicatorVisible untouched.
     */
    public void hideProgressIndicator() {

        if( !hasProgressIndicator
                || AppController.getInstance().state.equals("APP_BACKGROUND")) {
            return; }

        // isShowing is checked so that a dialog already closed is not dismissed again.
        if(progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        indicatorVisible = false;
        progress = null;
    }


    /**
     * Repeated fields take their last assignment, so wantToStopProcessing_, isProcessing and
     * shouldProcess all end false.
     */
    void init() {

        lock = new Semaphore(1);
        shouldProcess = true;
        isProcessing = false;
        wantToStopProcessing_ = true;
        mCallback = null;
        hasProgressIndicator = false;
        wantToStopProcessing_ = false;
        isProcessing = false;
        indicatorVisible = false;
        shouldProcess = false;
        processingLocalLansator = false;
        global_scale = null;
        droppedOnline = null;
        droppedOffline = null;
        tpv = null;
        sd = null;
    }

    /**
     * Queues processing of an entry.
     * The ProcessingCallback reports progress and the result of processing.
     *
     * @param storedUUID  location of downloaded Lansator
     * @param lansatorId     uuid of downloaded Lansator
     * @param mJPEGFilename name of MJPEG stored Lansator
     */


    public void processEntry(final LansatorClass lansator,
                             final String storedUUID,
                             final String lansatorId, final String h264Filename,
                             final String mJPEGFilename,
                             final String mJPEGIndexFilename,
                             ProcessingCallback callback) {

        mCallback = callback;
        // Allocated once per processor; a new one-element array holds 0.0f, and element 0 is what
        // extractMpegFrames receives as its scale.
        if (global_scale == null)
            global_scale = new float[1];

        // Any stopProcessing call made before this request is forgotten here.
        wantToStopProcessing_ = false;
        isProcessing = true;

        if( hasProgressIndicator ) {
            //  Show progress to user
            progress = new ProgressDialog(context);
            progress.setTitle("");
            Resources res = AppController.getInstance().getApplicationContext().getResources();
            progress.setMessage( res.getString(R.string.creating_preview) );
            // Dims the screen behind the dialog, and the dialog cannot be cancelled by the user,
            // so it stays until hideProgressIndicator or the failure path dismisses it.
            progress.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progress.setCancelable(false);
            progress.show();
            indicatorVisible = true;
        }

        // This local processor shadows the fmp field, and the extraction below uses this one.
        final LansatorMovieProcessor fmp = new LansatorMovieProcessor();
        // Nothing runs here yet; the runnable executes only when the work unit placed on the queue
        // below is taken and run.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                AppController appController = AppController.getInstance();
                // The feed item, if present, is marked as processing when the run actually starts,
                // not when it is queued.
                FeedItem feedItem = appController.getFeedItemById(lansatorId);
                if (feedItem != null) {
                    feedItem.setProcessing(true);
                }

                // A non-null lansator means its stored files are reprocessed through
                // DownloadProcessAgent. Otherwise the h.264 source is extracted into an MJPEG.
                if (lansator != null) {
                    cameraOrientation = lansator.getCameraOrientation();
                    // front camera and 270 degree recordings are flipped, 90 degree recordings never are
                    flipVertically = lansator.wasRecordedUsingFrontCamera() || cameraOrientation == 270;
                    if(cameraOrientation == 90) {
                        flipVertically = false;
                    }

                    mesh = new VisualizationMeshStorage();
                    String outputDirectory = storedUUID + File.separator + lansatorId;
                    DLog.d("outputDirectory", outputDirectory);

                    // Sets a process-wide value on the HardwareAbstractionLayer singleton: this
                    // path turns the RGBA processing path on, and the MJPEG path turns it off.
                    HardwareAbstractionLayer.getInstance().setOverrideUseRGBAProcessingPath(true);
                    LansatorDescriptor fd = new LansatorDescriptor(lansator, lansatorId, storedUUID + File.separator);
                    fd.setFlipVertically(flipVertically);


                    // The camera size comes from the lansator saved on disk in outputDirectory, not
                    // from the lansator passed in.
                    LansatorClass fc_saved = new LansatorClass();
                    fc_saved.readFromFilePath(outputDirectory);
                    fd.magic.setCameraWidth((int)fc_saved.getCameraSize().width);
                    fd.magic.setCameraHeight((int)fc_saved.getCameraSize().height);

                    // The result of mkdir is ignored, so an existing temp folder is simply reused.
                    File tmpDir = new File(outputDirectory + File.separator + "temp");
                    tmpDir.mkdir();
                    // The inputs are copied into the temp folder so the pipeline works on copies;
                    // the stored files in outputDirectory are overwritten only when processing
                    // completes.
                    com.beltevik.lansator.util.FileUtils.copyFile(outputDirectory + File.separator + GlobalConstants.g_LANSATOR_MAGIC, tmpDir + File.separator + GlobalConstants.g_LANSATOR_MAGIC);
                    com.beltevik.lansator.util.FileUtils.copyFile(outputDirectory + File.separator + GlobalConstants.g_INTERMEDIATE_STABILIZATION_DATA, tmpDir + File.separator + GlobalConstants.g_INTERMEDIATE_STABILIZATION_DATA);
                    com.beltevik.lansator.util.FileUtils.copyFile(outputDirectory + File.separator + GlobalConstants.g_LANSATOR_MOTION, tmpDir + File.separator + GlobalConstants.g_LANSATOR_MOTION);


                    // The pipeline is pointed at the temp folder, where onProcessingComplete later
                    // looks for the tweening data, MJPEG, magic, output stabilization data and
                    // offsets.
                    VislibJavaHelper.startPipeline(context, mesh, fd, tmpDir.toString());

                    // keep the current listener so it can be restored when processing ends
                    final DpaWorkItemListener downloadWorkItemListener = DownloadProcessAgent.getInstance().getListener();
                    // Wraps the descriptor as a high-resolution work item, and the listener uses
                    // this object's identity to recognise its own events.
                    final DpaWorkItem downloadWorkItem = new DpaWorkItem(fd, 0 , DpaWorkItem.Resolution.HIGH );
                    // cancel pending work items for this lansator
                    List<DpaWorkItem> pendingItems = DownloadProcessAgent.getInstance().workItems(lansatorId);
                    // Existing work for this lansator is cancelled and other items are suspended
                    // before the agent is resumed and the new item is queued.
                    DownloadProcessAgent.getInstance().cancelWorkItems(pendingItems);
                    DownloadProcessAgent.getInstance().suspendAllItems(); // if any of these items are downloading, stop them
                    DownloadProcessAgent.getInstance().resumeAgent();

                    // Marks this item to use the RGBA path, matching the global override set
                    // above.
                    downloadWorkItem.overrideUseRGBAProcessingPath = true;
                    // In this temporary listener, each handler checks that the event belongs to
                    // this work item or lansator, and each terminal event puts the saved listener
                    // back before calling the callback.
                    DpaWorkItemListener wiListener = new DpaWorkItemListener() {
                        @Override
                        public void onWarning(DpaWorkItem workItem, ErrorCode errorCode, String errorMessage) {
                            DLog.d("LansatorProcessor", "warning processing work item " + workItem);
                        }

                        @Override
                        public void onError(DpaWorkItem workItem, ErrorCode errorCode, String errorMessage) {
                            // Compared by identity, so errors from other work items reported to
                            // this listener are ignored.
                            if (workItem != downloadWorkItem) {
                                return;
                            }
                            DLog.d("LansatorProcessor", "Failed processing work item " + workItem);
                            hideProgressIndicator();
                            isProcessing = false;
                            DownloadProcessAgent.getInstance().setListener(downloadWorkItemListener);
                            callback.onProcessingFinished("Failure");
                        }

                        @Override
                        public void onProcessingComplete(DpaWorkItem workItem) {
                            if (workItem != downloadWorkItem) {
                                return;
                            }
                            // The raw slice is registered with the cache only if the pipeline
                            // wrote it.
                            String rawSlice = fd.pathToRawSlice();
                            File file = new File(rawSlice);
                            if(file.exists()) {
                                DownloadProcessAgent.getInstance().cacheManager.addLansator(fd.lansatorId);
                                DownloadProcessAgent.getInstance().cacheManager.addFile(fd.lansatorId, file);
                            }
                            com.beltevik.lansator.util.FileUtils.copyFile(tmpDir +File.separator + GlobalConstants.g_TWEENING_DATA_FILE,
                                    outputDirectory + File.separator + GlobalConstants.g_TWEENING_DATA_FILE);
                            com.beltevik.lansator.util.FileUtils.copyFile(tmpDir +File.separator + GlobalConstants.g_LANSATOR_MJPEG,
                                    outputDirectory + File.separator + GlobalConstants.g_LANSATOR_MJPEG);
                            com.beltevik.lansator.util.FileUtils.copyFile(tmpDir +File.separator + GlobalConstants.g_LANSATOR_MAGIC,
                                    outputDirectory + File.separator + GlobalConstants.g_LANSATOR_MAGIC);
                            com.beltevik.lansator.util.FileUtils.copyFile(tmpDir +File.separator + GlobalConstants.g_OUTPUT_STABILIZATION_DATA,
                                    outputDirectory + File.separator + GlobalConstants.g_OUTPUT_STABILIZATION_DATA);
                            com.beltevik.lansator.util.FileUtils.copyFile(tmpDir +File.separator + GlobalConstants.g_LANSATOR_OFFSETS,
                                    outputDirectory + File.separator + GlobalConstants.g_LANSATOR_OFFSETS);
                            // An empty index file is created under IOHelper's lansator directory
                            // rather than outputDirectory; createNewFile leaves an existing file
                            // alone, and an IOException is only logged.
                            File mjpegInd = new File(IOHelper.getLansatorDirectory()+File.separator + lansatorId + File.separator + "lansator_mjpeg.idx");
                            try {
                                mjpegInd.createNewFile();
                            }
                            catch (IOException e) {
                                DLog.printErrorWithStackTrace(e);
                            }
                            hideProgressIndicator();
                            DownloadProcessAgent.getInstance().setListener(downloadWorkItemListener);
                            callback.onProcessingFinished("Success");
                        }

                        @Override
                        public void onProcessingSliceProgressWithImage(DpaWorkItem workItem, int sliceIndex, int frameIndex, LansatorImage image) {
                            // frameIndex is passed both as the progress value and as the frame
                            // index, and the callback runs before the bitmap is recycled below.
                            callback.onProgress(frameIndex , 300, workItem.lansator.lansatorId, image.bitmapImage(), mesh, frameIndex);
                            image.bitmapImage().recycle();
                        }
                        // Slice-level events carry nothing this processor reports; only frames
                        // with images reach the callback.
                        @Override
                        public void onProcessingSliceProgress(DpaWorkItem workItem, int sliceIndex, int frameIndex) {

                        }
                        @Override
                        public void onProcessingSliceComplete(DpaWorkItem workItem, int sliceIndex) {
                        }
                        @Override
                        public void onProcessingSliceStarted(DpaWorkItem workItem, int sliceIndex) {
                        }

                        // download events are not used here, this work item is only processed
                        @Override
                        public void onDownloadSliceStarted(DpaWorkItem workItem, int sliceIndex) { }
                        @Override
                        public void onDownloadSliceComplete(DpaWorkItem workItem, int sliceIndex) { }
                        @Override
                        public void onDownloadComplete(DpaWorkItem workItem) { }
                        @Override
                        public void onDownloadSliceProgress(DpaWorkItem workItem, int sliceIndex, long progress) { }

                        @Override
                        public void onLansatorRemoved(String lansatorId, List<DpaWorkItem> workItems) {
                            // Removal of any other lansator is ignored.
                            if (!lansatorId.equals(fd.lansatorId)) {
                                return;
                            }
                            hideProgressIndicator();
                            isProcessing = false;
                            DownloadProcessAgent.getInstance().setListener(downloadWorkItemListener);
                            callback.onProcessingFinished("Removed");
                        }
                    };

                    // The listener is set before the item is queued so that it is in place for the
                    // item's first events.
                    DownloadProcessAgent.getInstance().setListener(wiListener);
                    DownloadProcessAgent.getInstance().queueWorkItem(downloadWorkItem);
                } else {
                    HardwareAbstractionLayer.getInstance().setOverrideUseRGBAProcessingPath(false);
                    flipVertically = false;
                    try {
                        // Progress events are relayed to mCallback unchanged; only the (status,
                        // lansatorId) finish event is forwarded, as (status, mSliceIndex), while
                        // the other two finish forms forward nothing.
                        ProcessingCallback procCallback = new ProcessingCallback() {
                            @Override
                            public void onProgress(int percentComplete, int framesTotal,
                                                   String lansatorId, Bitmap bitmap, VisualizationMeshStorage mesh, int frameIndex) {
                                if( mCallback != null ) {
                                    mCallback.onProgress(percentComplete, framesTotal, lansatorId, bitmap, mesh, frameIndex);
                                }
                            }

                            @Override
                            public void onProgress(int percent, int total) {
                                if( mCallback != null ) {
                                    mCallback.onProgress(percent, total);
                                }
                            }

                            @Override
                            public void onProgress(int percent, int total, String lansatorId) {
                                if( mCallback != null ) {
                                    mCallback.onProgress(percent, total, lansatorId);
                                }
                            }

                            @Override
                            public void onProcessingFinished(String status) {
                                // Probably should never get here
                                DLog.e("onProcessingFinished"
                                        , "Called callback function, but callback is not expected here");
                            }

                            @Override
                            public void onProcessingFinished(String status, int sliceIndex) {
                            }

                            @Override
                            public void onProcessingFinished(String status, String finishedLansatorId) {

                                DLog.d("LansatorProcessor", "onProcessingFinished for slice: "
                                        + mSliceIndex);
                                // This signals the lansatorId passed to processEntry, not
                                // finishedLansatorId.
                                if( context instanceof TabActivity ) {
                                    TabActivity tab = (TabActivity) context;
                                    TabActivity.signalProcessingFinished(lansatorId);
                                }

                                // Both branches clear isProcessing and forward the same status
                                // with mSliceIndex; only the log text differs.
                                if( status.equals("Success")) {
                                    isProcessing = false;
                                    if (mCallback != null) {
                                        DLog.d("LansatorProcessor", "calling onProcessingFinished()"
                                                + " on parent with SUCCESS for slice: " + mSliceIndex);
                                        mCallback.onProcessingFinished(status, mSliceIndex);
                                    }
                                } else {
                                    isProcessing = false;
                                    if (mCallback != null) {
                                        DLog.d("LansatorProcessor", "calling onProcessingFinished() "
                                                + "on parent with FAIL");
                                        mCallback.onProcessingFinished(status, mSliceIndex);
                                    }
                                }
                            }

                        }; // procCallback


                        // Passes droppedOffline, the mesh field as it stands, global_scale[0] and
                        // flipVertically, which is false on this path.
                        fmp.extractMpegFrames(context, storedUUID, lansatorId, h264Filename,
                                mJPEGFilename, mJPEGIndexFilename,
                                droppedOffline,
                                null,
                                mesh, null, global_scale[0],
                                flipVertically,
                                false,
                                procCallback);

                    } catch( Exception e) {
                        // Any exception from extraction lands here: the dialog is dismissed, the
                        // partial MJPEG and index files are deleted, and the callback gets "Fail".
                        DLog.e("processEntry", "Processing entry failed: " + e.toString());
                        DLog.printErrorWithStackTrace(e);
                        if (hasProgressIndicator) {
                            if (progress != null) {
                                progress.dismiss();
                            }
                            indicatorVisible = false;
                        }
                        // hasProgressIndicator stays false after a failure, so later requests on
                        // this processor show no dialog until the flag is set again.
                        hasProgressIndicator = false;
                        progress = null;
                        isProcessing = false;


                        deleteTempFiles( storedUUID, lansatorId, mJPEGFilename, mJPEGIndexFilename);

                        if( mCallback != null ) {
                            // This path reports "Fail" while the work-item path reports "Failure",
                            // so a callback comparing status strings has to accept both.
                            mCallback.onProcessingFinished("Fail", mSliceIndex);
                        }
                    }
                }
            }
        };


        // Only one work unit is kept waiting in the queue;
        // when it is full, the queued unit is replaced by this request.

        AppController ctx = AppController.getInstance();
        // The queue comes from AppController and is fetched afresh for each request.
        fpq = ctx.getFPQ();
        try {
            // No room left means the waiting request is displaced: if lansator A is waiting when B
            // is requested, A's unit is polled and A's feed item is marked stopped, then the unit
            // goes back carrying B's id and runnable.
            if (fpq.queue.remainingCapacity() < 1) {
                // The head work unit is reused: its lansator is reset, and it is filled with this
                // request and put back.
                LansatorProcessingQueue.WorkUnit toss = fpq.queue.poll();
                // poll returns null if the queue was emptied in the meantime, so a fresh unit is
                // made.
                if(toss != null) {
                    resetState(toss.lansatorId);
                    DLog.d("LansatorProcessor", "Replacing lansatorId: " + toss.lansatorId + " with lansatorId: " + lansatorId);
                } else {
                    toss = new LansatorProcessingQueue.WorkUnit();
                }
                toss.lansatorId = lansatorId;
                toss.runnable = runnable;
                fpq.queue.put(toss);
            } else {
                DLog.d("LansatorProcessor", "Adding work unit to queue with id: " + lansatorId);
                LansatorProcessingQueue.WorkUnit u = new LansatorProcessingQueue.WorkUnit();
                u.lansatorId = lansatorId;
                u.runnable = runnable;
                fpq.queue.put(u);
            }

        } catch(InterruptedException e) {
            // If put is interrupted, the request is only logged: its runnable is never queued,
            // while isProcessing and any dialog set above remain.
            DLog.printErrorWithStackTrace(e);
        }
    }


    // Requests that processing stop.
    void stopProcessing() {
        // Only raises the flag; processEntry clears it again when the next request starts.
        wantToStopProcessing_ = true;
    }
}
