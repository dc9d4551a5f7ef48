package com.beltevik.lansator.events;

/**
 * Upload progress events. These progress events
 * track the upload progress.
 * <p/>
 */
public class UploadEvent {

    /**
     * The hash (uid) of the task the progress is for
     */
    int hash = 0;

    /**
     * The number of bytes read
     */
    int progress = 0;

    /**
     * The total number of bytes
     */
    int total = 0;

    /**
     * Default empty constructor
     */
    public UploadEvent() {
    }

    /**
     * New progress on a specific upload task.
     *
     * @param hash
     * @param progress
     * @param total
     */
    public UploadEvent(int hash, int progress, int total) {
        this.hash = hash;
        this.progress = progress;
        // Byte counts are held in int, so totals are capped at Integer.MAX_VALUE, about 2 GB.
        this.total = total;
    }

    /**
     * Update the progress counter
     *
     * @param progress
     */
    public void setProgress(int progress) {
        // Only progress changes, so the same instance can be reused for one task and its total.
        this.progress = progress;
    }
}
