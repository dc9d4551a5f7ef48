package com.beltevik.lansator;

import java.util.List;

/**
 * Interface which the user implements to get updated on the progress of downloading and processing
 * of an {@link DpaWorkItem}.
 */
public interface DpaWorkItemListener {
    
    /** Error codes, each with a numeric level */
    public enum ErrorCode {
        /**
         * Each constant carries the number written here as its level: 0 for OK, then 1 to 4 for
         * the failure kinds. The slice and tween download listeners pass NETWORK_ERROR to the
         * worker's onError when retries run out, and the slice listener also does so on a 416
         * response.
         */
        OK(0),
        INVALID_ITEM(1),
        NETWORK_ERROR(2),
        FILE_ERROR(3),
        INCONSISTENT_DATA(4);

        /**
         * Assigned only in the constructor, so a constant's level never changes.
         */
        private int level;

        private ErrorCode(int level) {
            this.level = level;
        }

        /**
         * Returns the declared number, e.g. FILE_ERROR gives 3.
         */
        public int getLevel() {
            return level;
        }
    }


    /**
     * Is called when processing of a slice has started.
     */
    void onProcessingSliceStarted(DpaWorkItem item, int slice);

    /**
     * Is called once a progress has been achieved. 
     */
    void onProcessingSliceProgress(DpaWorkItem item, int slice, int progress);

    /**
     * Is called once a progress has been achieved. Provides the {@link LansatorImage} for which this progress
     * has been computed. Do not change the state of the image.
     */
    void onProcessingSliceProgressWithImage(DpaWorkItem item, int slice, int progress, LansatorImage lansatorImage);

    /**
     * Is called as soon as processing for a slice has been completed.
     */
    void onProcessingSliceComplete(DpaWorkItem item, int slice);

    /**
     * Is called once processing of the whole item has been completed.
     */
    void onProcessingComplete(DpaWorkItem item);

    /**
     * Is called once at the beginning of a slice download.
     */
    void onDownloadSliceStarted(DpaWorkItem item, int slice);

    /**
     * Is called once a progress has been achieved. 
     */
    void onDownloadSliceProgress(DpaWorkItem item, int slice, long bytes);

    /**
     * Is called as soon as the download of a slice has been completed.
     */
    void onDownloadSliceComplete(DpaWorkItem item, int slice);

    /**
     * Whole Lansator has been downloaded.
     */
    void onDownloadComplete(DpaWorkItem item);

    /**
     * A warning will be sent to the listener for non-fatal error conditions
     */
    void onWarning(DpaWorkItem item, ErrorCode code, String message);

    /**
     * An error will be sent to the listener in case the whole processing encountered an error.
     */
    void onError(DpaWorkItem item, ErrorCode code, String message);


    /**
     * Is called when a lansator entry has been removed from cache. 
     * Supplies the lansatorId and list of items related to it.
     */
    void onLansatorRemoved(String lansatorId, List<DpaWorkItem> items);

}
