/*
 * Opens the item, gathers every slice of its lansator, tells each job's listener the slice count,
 * then runs one SliceDecoder from slice 0, and its status decides the end. Status 1 sets
 * READY_FOR_UPLOAD, calls complete() and then each job's onReadyForUpload. Any other status sets
 * CANCELLED and finishes with an error. cancel() and run() share the cancelled flag and the
 * volatile decoder field, so a cancel stops the decoder whether it arrives before or after the
 * decoder exists.
 */
package app.share.upload;

import app.engine.core.processing.ProcessingJob;
import app.engine.core.processing.ProcessingListener;
import app.engine.core.processing.ProcessingResult;
import app.filter.node.FilterGraph;
import app.image.processing.scheduler.SliceTask;

import beltevik.vislib.Lansator;
import beltevik.vislib.LansatorSliceVec;

/**
 * Re-encodes a processed item into its slice files for upload. Its jobs hear the slice count,
 * each finished slice, progress, and READY_FOR_UPLOAD at the end.
 */
public class UploadSession extends SliceTask {
    public final SliceTaskFactory factory;
    public volatile ProcessingJob.JobState state = ProcessingJob.JobState.INITIAL;
    public volatile SliceDecoder decoder;

    public UploadSession(SliceTaskFactory factory) {
        super(factory);
        this.factory = factory;
    }

    public static boolean skipsProgress(UploadSession session) {
        return !session.options.reportProgress;
    }

    public static boolean skipsCompletion(UploadSession session) {
        return !session.options.reportCompletion;
    }

    @Override
    public String getKey(Factory factory) {
        // For uid "abc" the key is "abc::READY_FOR_UPLOAD", the same whichever factory is passed.
        return lansator.getUid() + "::" + ProcessingJob.JobState.READY_FOR_UPLOAD;
    }

    @Override
    public ProcessingJob.JobState getState() {
        return state;
    }

    @Override
    public void cancel() {
        cancelled = true;
        // The field is read once, so the null check and the stop act on the same decoder.
        SliceDecoder decoder = this.decoder;
        if (decoder != null) decoder.running = false;
    }

    @Override
    public void run() {
        if (!lansator.open() || lansator.getLansatorDataBundle() == null) {
            finishWithError(ProcessingResult.NOT_FOUND);
            return;
        }
        Lansator data = lansator.getLansatorDataBundle().getLansator();
        LansatorSliceVec slices = new LansatorSliceVec();
        for (int i = 0; i < data.getNumberOfSlices(); i++) {
            slices.add(data.getSlice(i));
        }
        for (ProcessingJob job : jobs) {
            if (job.callback instanceof ProcessingListener) {
                ((ProcessingListener) job.callback).onSliceCount(job, (int) slices.size());
            }
        }
        // Listeners hear the count, even zero, before this check, so an empty item reports 0 and
        // then CORRUPT_DATA.
        if (slices.size() == 0) {
            finishWithError(ProcessingResult.CORRUPT_DATA);
            return;
        }
        SliceDecoder decoder = new SliceDecoder(new LansatorSource(lansator), slices, 0, new ProgressNotifier(this), data,
                new FilterGraph(), options, 0, 0, slices.get(0).getStart_frame(), -1);
        decoder.task = this;
        this.decoder = decoder;
        // Catches a cancel that ran before this.decoder was set, when cancel() had no decoder to
        // stop.
        if (cancelled) decoder.running = false;
        int status = decoder.decodeCurrentSlice();
        if (status == 1) {
            state = ProcessingJob.JobState.READY_FOR_UPLOAD;
            complete();
            for (ProcessingJob job : jobs) {
                if (job.callback != null) job.callback.onReadyForUpload(job);
            }
        } else {
            state = ProcessingJob.JobState.CANCELLED;
            finishWithError(cancelled ? ProcessingResult.USER_CANCEL_REQUEST : ProcessingResult.FAILED);
        }
    }
}
