package app.engine.core.processing;

/** What every job listener hears: progress (percent), the job being ready, and how it ended. */
public interface TaskListener {
    void onProgress(ProcessingJob job, float fraction);

    void onReadyForUpload(ProcessingJob job);

    void onFinished(ProcessingJob job, ProcessingResult result);
}
