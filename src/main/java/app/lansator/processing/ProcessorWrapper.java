/*
 * Starts processing for a local Lansator file unless its container already reports being
 * processed, in which case the listener gets success at once. Before the job is created,
 * parameters that are LansatorProcessorParameters are handed to the factory. The job reports
 * through a ProcessorListener, and any exception along the way goes to the listener's onError.
 */
package app.lansator.processing;

import app.common.Listeners;

import app.lansator.core.LansatorContainer;

import app.engine.core.processing.ProcessingJob;
import app.image.processing.ProcessorFactory;

import app.render.queue.RenderObserver;

import app.request.engine.source.loader.LansatorData;

import app.util.AppUtils;

import com.beltevik.sdk.processor.LansatorProcessorParameters;

import java.io.File;

/**
 * Lansator processor wrapper.  Used to abstract the processor from the Lansator loader.
 */
public class ProcessorWrapper implements Listeners {
  public RenderObserver parameters;
  public ProcessingJob processor;
  public ProcessorFactory processorFactory;

  public ProcessorWrapper(ProcessorFactory processor) {
    // Lansator external processor is dependency injected here.
    processorFactory = processor;
  }

  public void load(LansatorData loadTask, File localFile, final Listeners.Listener listener) {
    LansatorContainer testIMG2File = new LansatorContainer(localFile);
    try {
      final boolean alreadyProcessed = testIMG2File.isProcessed();
      if (!alreadyProcessed) {
        /* make sure we have custom parameters to give the processor: */
        if (parameters instanceof LansatorProcessorParameters) {
          processorFactory.parameters = (LansatorProcessorParameters) parameters;
        } else if (parameters != null) AppUtils.logWarning("ProcessorWrapper", "Illegal parameters supplied");

        processor = processorFactory.create(localFile, new ProcessorListener(loadTask, listener, localFile), true);

      } else {
        listener.onSuccess();
      }
    } catch (Exception e) {
      AppUtils.logException("ProcessorWrapper", "Failed loading lansator file.", e);
      // Failures from isProcessed or create end up here, and the message passed on is null if the
      // exception has none.
      listener.onError(e.getMessage());
    }
  }
}
