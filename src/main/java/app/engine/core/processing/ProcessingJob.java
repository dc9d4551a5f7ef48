package app.engine.core.processing;

import beltevik.vislib.LansatorContainerType;

import java.io.File;

/** One item being prepared for upload; stopped is set by cancel(). */
public class ProcessingJob {
    public enum JobState {
        INITIAL(0), READY_FOR_VIEW(2), READY_FOR_UPLOAD(3), CANCELLED(-1);

        public final int level;

        JobState(int level) {
            this.level = level;
        }

        /** A recorded container still needs processing; processed or stabilized ones can be viewed. */
        public static JobState fromContainerType(LansatorContainerType type) {
            return type == null || type == LansatorContainerType.RECORDED ? INITIAL : READY_FOR_VIEW;
        }
    }

    public final File file;
    public final TaskListener callback;
    public final UploadConfig options;
    /** The task doing the work, when a task runs the job. */
    public Object task;
    public volatile JobState state = JobState.INITIAL;
    public volatile boolean stopped;

    public ProcessingJob(File file, TaskListener callback, UploadConfig options) {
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
