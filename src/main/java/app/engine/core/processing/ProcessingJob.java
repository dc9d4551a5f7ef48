package app.engine.core.processing;

import java.io.File;

/** One item being prepared for upload; stopped is set by cancel(). */
public class ProcessingJob {
    public enum JobState {
        INITIAL, READY_FOR_VIEW, READY_FOR_UPLOAD, CANCELLED
    }

    public final File file;
    public final ProcessingListener callback;
    public final UploadConfig options;
    public volatile JobState state = JobState.INITIAL;
    public volatile boolean stopped;

    public ProcessingJob(File file, ProcessingListener callback, UploadConfig options) {
        this.file = file;
        this.callback = callback;
        this.options = options;
    }

    public JobState getState() {
        return state;
    }

    public void cancel() {
        stopped = true;
        state = JobState.CANCELLED;
    }
}
