package app.engine.core.processing;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import app.lansator.core.LansatorDataManager;

import com.beltevik.sdk.common.ext.LansatorDescriptor;

/** Events of a processing job, in order: progress, slice count, slices, complete, finished. */
public interface ProcessingListener {
    void onSliceReady(ProcessingJob job, int slice);

    void onSliceCount(ProcessingJob job, int sliceCount);

    void onReadyForUpload(ProcessingJob job);

    void onProgress(ProcessingJob job, float fraction);

    void onFrame(ProcessingJob job, int current, int total, Bitmap frame, Matrix transform);

    void onComplete(ProcessingJob job, LansatorDataManager data);

    void onDescriptor(ProcessingJob job, LansatorDescriptor descriptor);

    void onFinished(ProcessingJob job, ProcessingResult result);
}
