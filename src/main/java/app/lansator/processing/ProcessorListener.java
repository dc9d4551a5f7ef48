/*
 * Turns processing-job callbacks into calls on a Listeners.Listener. Frames are forwarded as
 * bitmap and matrix pairs. Completion records the data manager and its working directory, and
 * readiness for upload copies the bundle's descriptor and frame blender into the load task before
 * it reports success. The calls have an order: onComplete sets lansatorFile, which
 * onReadyForUpload reads.
 */
package app.lansator.processing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Pair;

import app.common.Listeners;

import app.lansator.core.LansatorContainer;
import app.lansator.core.LansatorDataManager;

import app.engine.core.processing.ProcessingJob;
import app.engine.core.processing.ProcessingListener;
import app.engine.core.processing.ProcessingResult;
import app.image.processing.scheduler.SliceTask;

import app.request.engine.source.loader.LansatorData;

import app.util.AppUtils;

import app.wallpaper.loader.LocalLansatorData;

import com.beltevik.sdk.common.ext.LansatorDescriptor;
import com.beltevik.sdk.common.IFrameBlender;

import beltevik.vislib.LansatorDataBundle;

import java.io.File;

/**
 * Listens to the Lansator processor's callbacks.
 */
public class ProcessorListener implements ProcessingListener {
  public final LansatorData loadTask;
  public final Listeners.Listener callback;
  public final File file;
  /**
   * Set only by onFinished, where it keeps the error from being reported more than once.
   */
  public boolean finished;

  public LansatorContainer lansatorFile;

  public ProcessorListener(LansatorData loadTask, Listeners.Listener callback, File file) {
    this.loadTask = loadTask;
    this.callback = callback;
    this.file = file;
    this.finished = false;
  }

  @Override
  public void onComplete(ProcessingJob processingJob, LansatorDataManager dataManager) {
    AppUtils.log("ProcessorWrapper", "onStart called.");
    // onProcessComplete reads the bundle from this manager, so onStart has to run first. The cast
    // requires loadTask to be a LocalLansatorData.
    lansatorFile = dataManager;
    ((LocalLansatorData) loadTask).workingDir = dataManager.getWorkingDir();
  }

  @Override
  public void onDescriptor(ProcessingJob processingJob, com.beltevik.sdk.common.ext.LansatorDescriptor lansatorDescriptor) {

  }

  @Override
  public void onFrame(ProcessingJob processingJob, int frameId, int totalFrames, Bitmap bitmap, Matrix matrix) {
    // Each frame is passed on with index 0, with the bitmap and matrix paired together.
    callback.onFrame(0, frameId, totalFrames, new Pair<>(bitmap, matrix));
  }

  @Override
  public void onProgress(ProcessingJob processingJob, float v) {
    final String log = "onProgress called: " + v;
  }

  @Override
  public void onSliceCount(ProcessingJob processingJob, int i) {
  }

  @Override
  public void onSliceReady(ProcessingJob processingJob, int i) {

  }

  @Override
  public void onFinished(ProcessingJob job, ProcessingResult result) {
    // The first call reports result.message through onError, and later calls do nothing.
    if (!finished) callback.onError(result.message);
    finished = true;
  }

  @Override
  public void onReadyForUpload(ProcessingJob processingJob) {
    AppUtils.log("ProcessorWrapper", "onProcessComplete complete: " + ((SliceTask) processingJob.task).name);

    // If the bundle is null, the descriptor and blender are left as they are and onSuccess is
    // still called.
    final LansatorDataBundle bundle = lansatorFile.getLansatorDataBundle();
    if (bundle != null) {
      // The descriptor is named after the processed file and built from the bundle's lansator.
      final LansatorDescriptor descriptor = AppUtils.createDescriptor(file.getName(), bundle.getLansator());
      // The blender is copied only when it implements IFrameBlender; otherwise loadTask keeps the
      // one it already has.
      if (bundle.getFrameBlender() instanceof IFrameBlender) {
        loadTask.frameBlender = (IFrameBlender) bundle.getFrameBlender();
      }
      loadTask.setDescriptor(descriptor);


      final String lastFrame = "" + bundle.getLansator().getNumberOfProcessedFrames() + "data last frame #: " + loadTask.lastFrame;
    }

    callback.onSuccess();
  }

}
