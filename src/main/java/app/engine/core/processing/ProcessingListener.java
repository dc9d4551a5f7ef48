/*
 * Adds slice, frame, descriptor and completion callbacks to the progress, readiness and end events
 * of TaskListener. Adapter supplies empty versions of all of them. FileFilters.process calls
 * onSliceCount once, then onSliceReady for each index until the job is stopped, then
 * onReadyForUpload, and finally onComplete with the opened data.
 */
package app.engine.core.processing;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import app.lansator.core.LansatorDataManager;

import com.beltevik.sdk.common.ext.LansatorDescriptor;

/** Events of a processing job, in order: progress, slice count, slices, complete, finished. */
public interface ProcessingListener extends TaskListener {
    /**
     * slice is a zero-based index below the count passed to onSliceCount.
     */
    void onSliceReady(ProcessingJob job, int slice);

    void onSliceCount(ProcessingJob job, int sliceCount);

    void onFrame(ProcessingJob job, int current, int total, Bitmap frame, Matrix transform);

    void onComplete(ProcessingJob job, LansatorDataManager data);

    void onDescriptor(ProcessingJob job, LansatorDescriptor descriptor);

    /** Does nothing on any event; subclasses take the ones they need. */
    class Adapter implements ProcessingListener {
        public void onSliceReady(ProcessingJob job, int slice) {}

        public void onSliceCount(ProcessingJob job, int sliceCount) {}

        /**
         * Adapter also stubs the three TaskListener methods, so an anonymous subclass can override
         * only onFinished, as FileFilters does.
         */
        public void onReadyForUpload(ProcessingJob job) {}

        public void onProgress(ProcessingJob job, float fraction) {}

        public void onFrame(ProcessingJob job, int current, int total, Bitmap frame, Matrix transform) {}

        public void onComplete(ProcessingJob job, LansatorDataManager data) {}

        public void onDescriptor(ProcessingJob job, LansatorDescriptor descriptor) {}

        public void onFinished(ProcessingJob job, ProcessingResult result) {}
    }
}
