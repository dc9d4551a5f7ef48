package app.image.processing.scheduler;

import app.engine.core.processing.ProcessingJob;
import app.engine.core.processing.ProcessingResult;
import app.engine.core.processing.TaskListener;
import app.lansator.core.LansatorDataManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A unit of work on one item, shared by every job that asked for it. Jobs are attached with
 * addJob; the task reports to them and ends with complete() or finishWithError().
 */
public abstract class SliceTask implements Runnable {
    public final File file;
    public final LansatorDataManager lansator;
    public final TaskOptions options;
    public final String name;
    public final List<ProcessingJob> jobs = new CopyOnWriteArrayList<>();
    public volatile boolean cancelled;
    public volatile boolean stopRequested;
    public volatile boolean finished;

    public SliceTask(Factory factory) {
        this.file = factory.file;
        this.options = factory.options.build();
        this.name = options.name;
        this.lansator = new LansatorDataManager(file);
    }

    public abstract String getKey(Factory factory);

    public abstract ProcessingJob.JobState getState();

    public abstract void cancel();

    public ProcessingJob addJob(TaskListener listener) {
        ProcessingJob job = new ProcessingJob(file, listener, null);
        job.task = this;
        jobs.add(job);
        return job;
    }

    /** Stops the task once no job still wants it. */
    public void removeJob(ProcessingJob job) {
        jobs.remove(job);
        if (jobs.isEmpty()) {
            stopRequested = true;
            cancel();
        }
    }

    public void complete() {
        finished = true;
    }

    public void finishWithError(ProcessingResult result) {
        finished = true;
        for (ProcessingJob job : jobs) {
            if (job.callback != null) {
                job.callback.onFinished(job, result);
            }
        }
    }

    /** What a task is made from: the item's file and the task options. */
    public abstract static class Factory {
        public final File file;
        public final TaskOptions.Builder options;

        public Factory(File file, TaskOptions.Builder options) {
            this.file = file;
            this.options = options;
        }

        public abstract SliceTask createSession();
    }
}
