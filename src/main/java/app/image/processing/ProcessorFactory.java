package app.image.processing;

import app.engine.core.processing.ProcessingJob;
import app.engine.core.processing.ProcessingListener;
import app.image.processing.scheduler.SliceTask;
import app.image.processing.scheduler.TaskOptions;

import com.beltevik.sdk.processor.LansatorProcessorParameters;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the processing of recorded items, one at a time, with the parameters set here; the
 * returned job tells the listener how it goes.
 */
public class ProcessorFactory {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public LansatorProcessorParameters parameters = new LansatorProcessorParameters.DefaultParameters();

    public ProcessingJob create(File file, ProcessingListener listener, boolean forceReprocess) {
        LansatorStabilizerTask.Params params = new LansatorStabilizerTask.Params(file, new TaskOptions.Builder());
        params.processorParams = parameters;
        params.keepRaw = forceReprocess;
        SliceTask task = params.createSession();
        ProcessingJob job = task.addJob(listener);
        executor.execute(task);
        return job;
    }
}
