/*
 * Runs one stabilization pass over a captured recording as a scheduled slice task and reports the
 * outcome to every ProcessingJob attached to it. run polls until the recording file or bundle is
 * usable, holds a Tracker count, tells the jobs it started, then either reports ready at once,
 * when the bundle's container type already reaches READY_FOR_VIEW, or calls processLansator.
 * processLansator builds a LansatorProcessor wired to a StabilizerCallback and runs vislib
 * processing, then drop-and-stabilize, then writeResult; the outcome comes back through that
 * callback, which relays to the jobs via notifyReady, finishWithError and the static dispatch
 * methods. The processor field is shared with cancel, which stops that processor's job and
 * extractor thread.
 */
package app.image.processing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;

import com.beltevik.sdk.common.ext.LansatorDescriptor;
import com.beltevik.sdk.processor.LansatorProcessorParameters;

import app.render.queue.analytics.AnalyticsSettings;
import app.common.files.BundleFiles;
import app.engine.core.processing.ProcessingJob;
import app.engine.core.processing.ProcessingListener;
import app.engine.core.processing.ProcessingResult;
import app.engine.core.processing.TaskListener;
import app.image.processing.request.ProcessingRequest;
import app.image.processing.scheduler.SliceTask;
import app.image.processing.scheduler.Tracker;
import app.image.processing.scheduler.TaskOptions;
import app.executor.Clock;

import app.util.AppUtils;

import beltevik.vislib.LansatorProcessorJob;

import java.io.File;

public class LansatorStabilizerTask extends SliceTask {

    public LansatorProcessorParameters params;
    public boolean forceReprocess;
    /**
     * INITIAL until run derives it from the container type; notifyReady sets READY_FOR_VIEW and
     * StabilizerCallback.onFinished sets CANCELLED.
     */
    public ProcessingJob.JobState state = ProcessingJob.JobState.INITIAL;
    /**
     * Set by processLansator so cancel can reach the running processor; StabilizerCallback sets it
     * back to null when processing ends.
     */
    public LansatorProcessor processor;


    public LansatorStabilizerTask(LansatorStabilizerTask.Params taskParams) {
        super(taskParams);
        params = taskParams.processorParams;
        // Params.keepRaw is stored here and later passed as the fourth LansatorProcessor
        // constructor argument.
        forceReprocess = taskParams.keepRaw;
    }

    @Override
    public String getKey(SliceTask.Factory factory) {
        LansatorStabilizerTask.Params params = (Params) factory;
        // The key depends only on the lansator uid, so any params for the same lansator share one key.
        return lansator.getUid() + "::" + ProcessingJob.JobState.READY_FOR_VIEW;
    }

    @Override
    public ProcessingJob.JobState getState() {
        return state;
    }

    @Override
    public void cancel() {
        // Read once into a local, because StabilizerCallback can set the field to null on another
        // thread between the null check and later uses.
        LansatorProcessor processor = this.processor;
        if (processor == null) return;
        // The flag is set first, so processLansator reports a cancel even if cancelling the job
        // throws.
        processor.cancelled = true;
        try {
            LansatorProcessorJob processorJob = processor.processorJob;
            if (processorJob != null) processorJob.cancel();
        } catch (Exception e) {
            AppUtils.logError("LansatorStabilizer", "Could not cancel LansatorProcessor");
        }
        // The extractor is told to skip extraction and its processor is cancelled before the
        // interrupt, so a thread woken from a blocking wait sees the skip flag.
        ImageProcessThread extractorThread = processor.extractorThread;
        if (extractorThread != null) {
            extractorThread.skipExtraction = true;
            extractorThread.processor.cancel();
            extractorThread.interrupt();
        }
        processor.activeTask = null;
    }

    @Override
    public void run() {
        File file = this.file;
        boolean success = false;
        // elapsedRealtime is monotonic, so changes to the wall clock cannot shorten or stretch the
        // 20 s wait.
        long startTimestamp = SystemClock.elapsedRealtime();
        // Wait up to 20 s for the recording to be available
        while (!success && !cancelled) {
            // A directory is ready when it is no longer being written and holds lansator.fyu or
            // lansator_raw.mp4. A plain file only has to exist.
            if (file.isDirectory()) {
                if (BundleFiles.isBeingWritten(file)) {
                    success = false;
                } else if (new File(file, "lansator.fyu").exists()) {
                    success = true;
                } else {
                    success = new File(file, "lansator_raw.mp4").exists();
                }
            } else {
                success = file.exists();
            }
            if (!success) {
                try {
                    //noinspection BusyWait
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Catching the exception clears the interrupt status, so the loop keeps
                    // polling; only the cancelled flag or the timeout ends it early.
                    AppUtils.logException("FPJ", "Thread interrupted", e);
                }
                // Checked only after a failed poll: with 50 ms sleeps the loop makes roughly 400
                // attempts before 20000 ms have passed.
                if (SystemClock.elapsedRealtime() - startTimestamp > 20000) break;
            }
        }
        // The loop ends without success only on cancel or timeout, so anything that is not a
        // cancel is reported as a recording still in progress.
        if (!success == true) {
            finishWithError(cancelled ? ProcessingResult.USER_CANCEL_REQUEST : ProcessingResult.RECORDING_IN_PROGRESS);
            return;
        }
        // This acquire pairs with the finally release. processLansator acquires again, and
        // StabilizerCallback releases that one.
        Tracker.getInstance().acquire();
        try {
            // cancel can arrive between the wait loop and the acquire, so the flag is checked
            // again before any listener is told the task started.
            if (cancelled) {
                finishWithError(ProcessingResult.USER_CANCEL_REQUEST);
            } else {
                notifyStarted();
                // A bundle whose container type already maps to READY_FOR_VIEW or higher skips
                // processing and is reported ready directly.
                this.state = ProcessingJob.JobState.fromContainerType(lansator.getLansatorDataBundle().getContainerType());
                if (this.state.level < ProcessingJob.JobState.READY_FOR_VIEW.level) {
                    processLansator();
                } else {
                    notifyReady();
                }
            }
        } catch (Exception e) {
            AppUtils.logException("FPJ", "Unable to process", e);
            finishWithError(ProcessingResult.UNEXPECTED);
        } finally {
            Tracker.getInstance().release();
        }
    }

    /**
     * complete() runs before the listeners are told; jobs with a null callback are skipped.
     */
    public final void notifyReady() {
        this.state = ProcessingJob.JobState.READY_FOR_VIEW;
        complete();
        for (ProcessingJob job : jobs) {
            TaskListener listener = job.callback;
            if (listener != null)
                listener.onReadyForUpload(job);
        }
    }

    /**
     * Only callbacks that are ProcessingListener instances are told, through onComplete with the
     * lansator; other callbacks hear nothing here.
     */
    public final void notifyStarted() {
        for (ProcessingJob job : jobs) {
            TaskListener listener = job.callback;
            if (listener instanceof ProcessingListener) {
                ((ProcessingListener) listener).onComplete(job, lansator);
            }
        }
    }

    public final void processLansator() {
        Tracker.getInstance().acquire();
        StabilizerCallback callback = new StabilizerCallback(this);


        LansatorProcessor lansatorProcessor = new LansatorProcessor(lansator, params, callback, forceReprocess);
        // Published before processing starts so a concurrent cancel can set the processor's
        // cancelled flag and stop its job.
        processor = lansatorProcessor;
        try {
            long startMillis = System.currentTimeMillis();
            AnalyticsSettings.getInstance().track(new ProcessingRequest(lansatorProcessor.bundle.getUid()));
            boolean processed = false;
            lansatorProcessor.finished = false;
            long clockStart = Clock.nowNanos();
            ProcessingResult error = lansatorProcessor.doVislibProcessing();
            // Success needs both no returned error and no cancel during vislib processing; either
            // one skips drop-and-stabilize.
            if (error == null && !lansatorProcessor.cancelled) {
                processed = true;
            }
            long vislibDoneMillis = System.currentTimeMillis();
            if (processed) {
                LansatorDescriptor descriptor = lansatorProcessor.descriptor;
                // The stabilize step uses the descriptor produced by vislib processing, and its
                // boolean result replaces processed.
                processed = lansatorProcessor.dropAndStabilize(descriptor.droppedOffline, descriptor.transformParameters);
            }
            long stabilizedMillis = System.currentTimeMillis();
            TaskListener listener;
            ProcessingResult result;
            if (processed) {
                // Times are in seconds; for example vislib done after 1500 ms and stabilizing done
                // at 4000 ms gives 4.0, 1.5 and 2.5.
                lansatorProcessor.bundle.attachDebugInfo("processingT (s)", (stabilizedMillis - startMillis) / 1000.0);
                lansatorProcessor.bundle.attachDebugInfo("doVislibProcessingT (s)", (vislibDoneMillis - startMillis) / 1000.0);
                lansatorProcessor.bundle.attachDebugInfo("dropAndStabilizeT (s)", (stabilizedMillis - vislibDoneMillis) / 1000.0);
                // The listener is the StabilizerCallback; a null job is passed because the
                // callback fans the descriptor out to every attached job itself.
                ProcessingListener descriptorListener = lansatorProcessor.listener;
                if (descriptorListener != null) {
                    descriptorListener.onDescriptor(null, lansatorProcessor.descriptor);
                }
                // On a successful write, onReadyForUpload leads through StabilizerCallback to
                // notifyReady on this task.
                if (lansatorProcessor.writeResult()) {
                    AppUtils.logInfo("LansatorStabilizer", "Processing took: " + Clock.elapsedMillisSince(clockStart) + " ms");
                    TaskListener readyListener = lansatorProcessor.listener;
                    if (readyListener != null) {
                        readyListener.onReadyForUpload(null);
                    }
                    return;
                }
                // A failed write after successful stabilizing is reported as CORRUPT_DATA, if a
                // listener exists.
                listener = lansatorProcessor.listener;
                if (listener == null) {
                    return;
                }
                result = ProcessingResult.CORRUPT_DATA;
            } else if (lansatorProcessor.cancelled) {
                listener = lansatorProcessor.listener;
                result = ProcessingResult.USER_CANCEL_REQUEST;
            } else {
                // An error returned by vislib processing is forwarded unchanged rather than mapped
                // to CORRUPT_DATA.
                if (error != null) {
                    lansatorProcessor.listener.onFinished(null, error);
                    return;
                }
                // Reached when vislib succeeded but dropAndStabilize returned false.
                listener = lansatorProcessor.listener;
                result = ProcessingResult.CORRUPT_DATA;
            }
            listener.onFinished(null, result);
        } catch (Exception e) {
            AppUtils.logException("LansatorStabilizer", "Unexpected error", e);
            TaskListener listener = lansatorProcessor.listener;
            if (listener != null) {
                listener.onFinished(null, ProcessingResult.UNEXPECTED);
            }
        } finally {
            // Runs on every exit, including the early returns, so the bundle is cleared whether
            // processing succeeded, failed or threw.
            lansatorProcessor.bundle.clear();
        }

    }

    /**
     * ProcessingListener callbacks get the thumbnail and transform; other non-null callbacks get a
     * percentage instead.
     */
    public static void dispatchThumbnail(LansatorStabilizerTask lansatorStabilizerTask, int frameIdx, int totalFrames, Bitmap thumbnail, Matrix transform) {
        for (ProcessingJob processingJob : lansatorStabilizerTask.jobs) {
            TaskListener listener = processingJob.callback;
            if (listener instanceof ProcessingListener) {
                ((ProcessingListener) listener).onFrame(processingJob, frameIdx, totalFrames, thumbnail, transform);
            } else if (listener != null) {
                // Float division then scaling: frame 30 of 120 gives 25.0; Math.max keeps a
                // totalFrames of 0 from dividing by zero, giving frameIdx times 100.
                listener.onProgress(processingJob, (float) frameIdx / Math.max(totalFrames, 1) * 100f);
            }
        }
    }

    /**
     * Only ProcessingListener callbacks receive the descriptor; plain TaskListeners are skipped.
     */
    public static void dispatchDescriptor(LansatorStabilizerTask lansatorStabilizerTask, LansatorDescriptor descriptor) {
        for (ProcessingJob processingJob : lansatorStabilizerTask.jobs) {
            TaskListener listener = processingJob.callback;
            if (listener instanceof ProcessingListener) {
                ((ProcessingListener) listener).onDescriptor(processingJob, descriptor);
            }
        }
    }

    /**
     * The task constructor copies processorParams and keepRaw, so both must be set before
     * createSession is called; later changes do not reach a created task.
     */
    public static final class Params extends SliceTask.Factory {
        public LansatorProcessorParameters processorParams;

        public boolean keepRaw = false;

        public Params(File lansatorFile, TaskOptions.Builder options) {
            super(lansatorFile, options);
        }

        @Override
        public SliceTask createSession() {
            return new LansatorStabilizerTask(this);
        }
    }
}
