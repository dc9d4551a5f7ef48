/*
 * Tracks one media source inside a processing job and lets it be cancelled. Cancelling removes the
 * item from its owner job, and once the job holds no items the job is marked cancelled and its
 * frame reader is closed. When a pipeline handle exists, its worker and monitor are stopped and
 * one permit is released, and then the scheduler is told the job finished. The cancellation then
 * climbs to the parent item unless that item is already cancelled.
 */
package com.beltevik.sdk.common.ext;

import lib.capture.sdk.common.media.MediaSource;
import lib.capture.sdk.common.media.processing.ProcessingTask;
import lib.capture.sdk.processing.FrameReader;
import lib.capture.sdk.processing.JobScheduler;
import lib.capture.sdk.processing.PipelineHandle;
import lib.capture.sdk.processing.ProcessingJob;
import lib.capture.sdk.processing.ProcessingPipeline;
import lib.capture.sdk.processing.ProcessingWorker;

import java.io.File;

public class ProcessItem {
    public enum ProcessState {
        INITIAL(0),
        CANCELLED(3),
        READY_FOR_VIEW(1),
        READY_FOR_UPLOAD(2);

        /**
         * The numeric code does not follow declaration order: CANCELLED is declared second but has
         * code 3, so ordinal() and code differ.
         */
        public int code;

        ProcessState(int code) {
            this.code = code;
        }
    }


    public File file;
    public boolean cancelled;
    public ProcessingTask owner;
    public MediaSource source;
    public ProcessItem parent;

    public ProcessItem(MediaSource source, ProcessingTask owner) {
        this.owner = owner;
        this.source = source;
    }

    public void cancel() {
        if(owner!=null) {
            ProcessingJob job = (ProcessingJob) owner;
            job.items.remove(this);
            // The last pending item shuts the whole job down
            if (job.items.isEmpty()) {
                job.cancelled = true;
                FrameReader reader = job.reader;
                if (reader != null) {
                    reader.close();
                }
                PipelineHandle handle = job.pipelineHandle;
                if (handle != null) {
                    ProcessingPipeline pipeline = handle.pipeline;
                    ProcessingWorker worker = pipeline.worker;
                    if (worker != null) {
                        worker.stop();
                    }
                    ProcessingPipeline.Monitor monitor = pipeline.monitor;
                    if (monitor != null) {
                        monitor.stop();
                    }
                    job.permits.release(1);
                }
                ((JobScheduler) job.host).onJobFinished(job.request);
            }
        }
        cancelled = true;
        if(parent!=null && !parent.cancelled) parent.cancel();
    }

    public ProcessState getState() {
        // Reads the state from the owner job, and gives null when the item has no owner.
        return owner != null ? ((ProcessingJob) owner).state : null;
    }
}
