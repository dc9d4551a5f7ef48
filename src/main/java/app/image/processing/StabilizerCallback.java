/*
 * Routes a LansatorProcessor's listener events back to the LansatorStabilizerTask that created it.
 * Frame and descriptor events fan out to the task's jobs through its static dispatch methods. The
 * two ending events clear the task's processor reference, release the Tracker count taken in
 * processLansator, and then finish the task as ready or with the given error.
 */
package app.image.processing;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.beltevik.sdk.common.ext.LansatorDescriptor;

import app.engine.core.processing.ProcessingJob;
import app.engine.core.processing.ProcessingListener;
import app.engine.core.processing.ProcessingResult;
import app.image.processing.scheduler.Tracker;

public class StabilizerCallback extends ProcessingListener.Adapter {
    public final LansatorStabilizerTask stabilizer;

    public StabilizerCallback(LansatorStabilizerTask lansatorStabilizerTask) {
        stabilizer = lansatorStabilizerTask;
    }

    @Override
    public void onFrame(ProcessingJob job, int frameIdx, int totalFrames, Bitmap thumbnail, Matrix transform) {
        LansatorStabilizerTask.dispatchThumbnail(stabilizer, frameIdx, totalFrames, thumbnail, transform);
    }

    @Override
    public void onDescriptor(ProcessingJob job, LansatorDescriptor descriptor) {
        LansatorStabilizerTask.dispatchDescriptor(stabilizer, descriptor);
    }

    @Override
    public void onReadyForUpload(ProcessingJob job) {
        // Clearing the processor makes a later cancel() return at once. The release pairs with the
        // acquire in processLansator.
        stabilizer.processor = null;
        Tracker.getInstance().release();
        stabilizer.notifyReady();
    }

    @Override
    public void onFinished(ProcessingJob job, ProcessingResult error) {
        // Every failure, not only a user cancel, sets the task state to CANCELLED before the error
        // is reported.
        stabilizer.processor = null;
        stabilizer.state = ProcessingJob.JobState.CANCELLED;
        Tracker.getInstance().release();
        stabilizer.finishWithError(error);
    }
}
