/*
 * Forwards decoding progress and slice completion to every job of one UploadSession, unless the
 * session's skipsProgress or skipsCompletion check says to stay silent. ProcessingListener
 * callbacks get raw frame counts and completed slice indexes; other non-null callbacks get only a
 * percentage.
 */
package app.share.upload;

import app.engine.core.processing.ProcessingJob;
import app.engine.core.processing.ProcessingListener;

public class ProgressNotifier {

    public final UploadSession session;

    public ProgressNotifier(UploadSession session) {
        this.session = session;
    }

    public void notifyProgress(int processedFrames, int totalFrames) {
        if (!UploadSession.skipsProgress(session)) {
            for (ProcessingJob j : session.jobs) {
                if (j.callback instanceof ProcessingListener) {
                    ((ProcessingListener) j.callback).onFrame(j, processedFrames, totalFrames, null, null);
                } else if (j.callback != null) {
                    // Percentage of frames done; Math.max keeps a zero total from dividing by
                    // zero. For example, 30 of 120 gives 25.0.
                    j.callback.onProgress(j, (processedFrames * 1f / Math.max(totalFrames, 1)) * 100);
                }
            }
        }
    }

    public void notifyComplete(int status) {
        if (!UploadSession.skipsCompletion(session)) {
            for (ProcessingJob j : session.jobs) {
                if (j.callback instanceof ProcessingListener) {
                    ((ProcessingListener) j.callback).onSliceReady(j, status);
                }
            }
        }
    }
}
