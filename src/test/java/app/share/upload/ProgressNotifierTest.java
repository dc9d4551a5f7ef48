/*
 * Tests for ProgressNotifier and for the end of a slice's encoding. session() builds an
 * UploadSession over a SliceTaskFactory whose TaskOptions turn progress and completion reports on
 * or off together, and adds two jobs: a TaskListener that records the percent it hears, and a
 * ProcessingListener adapter that records the frame and the finished slice index. The three fields
 * start at -1, so a field still at -1 shows that its callback never ran. The last test runs
 * SliceTaskBase.flushOutput on its own thread with a time limit, so a hang fails the test instead
 * of blocking it.
 */
package app.share.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.robolectric.RuntimeEnvironment;

import app.engine.core.processing.ProcessingJob;
import app.engine.core.processing.ProcessingListener;
import app.engine.core.processing.ProcessingResult;
import app.engine.core.processing.TaskListener;
import app.image.processing.scheduler.TaskOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Slice re-encoding progress as an upload session's jobs hear it, and the end of a slice's stream. */
@RunWith(RobolectricTestRunner.class)
public class ProgressNotifierTest {
    /**
     * The -1 values mark "never called"; the callbacks in these tests only ever set non-negative
     * values.
     */
    float percent = -1;
    int frame = -1;
    int slice = -1;

    UploadSession session(boolean report) {
        TaskOptions.Builder options = new TaskOptions.Builder();
        options.reportProgress = report;
        options.reportCompletion = report;
        File item = new File(RuntimeEnvironment.getApplication().getCacheDir(), "item");
        UploadSession session = new UploadSession(new SliceTaskFactory(item, options));
        session.addJob(new TaskListener() {
            public void onProgress(ProcessingJob job, float fraction) { percent = fraction; }
            public void onReadyForUpload(ProcessingJob job) {}
            public void onFinished(ProcessingJob job, ProcessingResult result) {}
        });
        session.addJob(new ProcessingListener.Adapter() {
            public void onFrame(ProcessingJob job, int current, int total, Bitmap b, Matrix m) { frame = current; }
            public void onSliceReady(ProcessingJob job, int index) { slice = index; }
        });
        return session;
    }

    @Test
    public void framesGoToProcessingListenersAndPercentToTheOthers() {
        ProgressNotifier notifier = new ProgressNotifier(session(true));
        // Frame 3 of 12 reaches the ProcessingListener as frame 3 and the TaskListener as 3 / 12 ×
        // 100 = 25 percent.
        notifier.notifyProgress(3, 12);
        // The completed slice index reaches only onSliceReady.
        notifier.notifyComplete(2);
        assertEquals(25f, percent, 0.001f);
        assertEquals(3, frame);
        assertEquals(2, slice);
    }

    @Test
    public void aSessionThatSkipsProgressTellsNobody() {
        ProgressNotifier notifier = new ProgressNotifier(session(false));
        // With both reports off, no callback fires, so all three fields keep their -1.
        notifier.notifyProgress(3, 0);
        notifier.notifyComplete(0);
        assertEquals(-1f, percent, 0f);
        assertEquals(-1, frame);
        assertEquals(-1, slice);
    }

    @Test
    public void sliceEndWaitsForAFreeInputBuffer() throws Exception {
        // Only the encoder and the output file are used here, so every other constructor argument
        // is null or zero.
        SliceTaskBase task = new SliceDecoder(null, null, 0, null, null, null, null, 0, 0, 0, 0);
        task.openOutput(new File(RuntimeEnvironment.getApplication().getCacheDir(), "slice.mp4").getPath());
        task.encoder = task.createEncoder(64, 48);
        // frames the encoder still holds: every input buffer is taken
        for (int i; (i = task.encoder.dequeueInputBuffer(0)) >= 0; ) {
            task.encoder.queueInputBuffer(i, 0, 16, i, 0);
        }
        Thread end = new Thread(() -> task.flushOutput(true));
        // A daemon thread cannot keep the JVM alive if flushOutput never returns.
        end.setDaemon(true);
        end.start();
        // Waits at most five seconds; a thread that is still alive afterwards is taken as stuck
        // draining.
        end.join(5000);
        assertFalse("slice end still draining", end.isAlive());
    }
}
