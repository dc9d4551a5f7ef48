package app.engine.core.share.upload;

import app.engine.core.processing.ProcessingJob;
import app.engine.core.processing.ProcessingListener;
import app.engine.core.processing.ProcessingResult;
import app.engine.core.processing.UploadConfig;
import app.image.processing.ProcessorFactory;
import app.image.processing.scheduler.SliceTask;
import app.lansator.core.LansatorDataManager;

import beltevik.vislib.Lansator;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Prepares a local item for upload off the main thread: opens its container into the working
 * directory (a recording is first processed into slices by the ProcessorFactory), reports its
 * slice count and each slice, then hands the opened data to onComplete. A missing item, one that
 * can't be opened and a failed processing end with onFinished.
 */
public class FileFilters {
    public static FileFilters instance;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ProcessorFactory processor = new ProcessorFactory();

    public static synchronized FileFilters getInstance() {
        if (instance == null) {
            instance = new FileFilters();
        }
        return instance;
    }

    public ProcessingJob process(File file, ProcessingListener listener, UploadConfig options) {
        final ProcessingJob job = new ProcessingJob(file, listener, options);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!file.exists()) {
                    listener.onFinished(job, ProcessingResult.NOT_FOUND);
                    return;
                }
                LansatorDataManager manager = new LansatorDataManager(file);
                if (!manager.open()) {
                    // a file that doesn't unpack as a container is no capture
                    listener.onFinished(job, ProcessingResult.CORRUPT_DATA);
                    return;
                }
                if (manager.getLansatorDataBundle() == null) {
                    listener.onFinished(job, ProcessingResult.FAILED);
                    return;
                }
                if (ProcessingJob.JobState.fromContainerType(manager.getLansatorDataBundle().getContainerType())
                        == ProcessingJob.JobState.INITIAL) {
                    // A recording is processed first (its failure ends the job); this runs again
                    // once the processing task, on the factory's one thread, is done.
                    manager.clear();
                    ProcessingJob processing = processor.create(file, new ProcessingListener.Adapter() {
                        @Override
                        public void onFinished(ProcessingJob processingJob, ProcessingResult result) {
                            listener.onFinished(job, result);
                        }
                    }, false);
                    Runnable upload = this;
                    processor.executor.execute(() -> {
                        if (((SliceTask) processing.task).getState() == ProcessingJob.JobState.READY_FOR_VIEW) {
                            executor.execute(upload);
                        }
                    });
                    return;
                }
                Lansator lansator = manager.getLansatorDataBundle().getLansator();
                int slices = lansator.getNumberOfSlices();
                job.state = ProcessingJob.JobState.READY_FOR_UPLOAD;
                listener.onSliceCount(job, slices);
                for (int i = 0; i < slices && !job.stopped; i++) {
                    listener.onSliceReady(job, i);
                }
                listener.onReadyForUpload(job);
                if (job.stopped) {
                    listener.onFinished(job, ProcessingResult.USER_CANCEL_REQUEST);
                    return;
                }
                listener.onComplete(job, manager);
            }
        });
        return job;
    }
}
