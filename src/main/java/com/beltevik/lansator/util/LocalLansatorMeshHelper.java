/*
 * Decides whether a local lansator still needs processing and, if it does, runs it through a
 * LansatorProcessor while drawing each partial mesh on the fragment that the listener supplies. If
 * the lansator directory already holds both the MJPEG and its index, the listener is told at once
 * and nothing is processed. Otherwise the processor's callback overloads are chained so that
 * progress with a bitmap feeds a lazily built MeshHelper, and the three finish overloads reach one
 * handler. That handler clears the shared processing flags, releases the LansatorClass, and then
 * reports success, silently absorbs a cancel, or shows a retry/delete dialog. The listener is
 * dereferenced on both paths, so withListener has to be called before process.
 */
package com.beltevik.lansator.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.LansatorClass;
import com.beltevik.lansator.LansatorProcessor;
import com.beltevik.lansator.GlobalConstants;
import com.beltevik.lansator.IOHelper;
import com.beltevik.lansator.ProcessingCallback;
import com.beltevik.lansator.R;
import com.beltevik.lansator.Viewer.MeshFragment;
import com.beltevik.lansator.Viewer.MeshHelper;
import com.beltevik.lansator.data.CameraRecordingDataEntry;
import com.beltevik.lansator.log.LogIndicatorType;

import java.io.File;

import beltevik.vislib.VisualizationMeshStorage;

/**
 * Runs the processing of one local lansator on demand and streams partial meshes to a fragment. Every
 * outcome is reported through the listener.
 */
public class LocalLansatorMeshHelper {

  /**
   * The order of callbacks is fixed: startProcessing is called synchronously before the processor
   * starts and must return the fragment that hosts the mesh, onProgress receives a count of
   * received bitmaps rather than a percentage, and onFinish always comes before onSuccess or
   * onError.
   */
  public interface LocalLansatorHelperListener {
    void onFinish();

    void onSuccess(String lansatorDirectory);

    void onError(AlertDialog dialog);

    void alreadyProcessed(String lansatorDirectory);

    MeshFragment startProcessing();

    void onProgress(int progress);

    void onDeleted();

  }

  private static final String TAG = "LocalLansatorMeshHelper";
  /**
   * An instance field that is not final; when it is true, the debug logs in process and its
   * callbacks are written.
   */
  boolean VERBOSE = false;
  LansatorClass mLocalLansator;
  /**
   * It is set from outside through the setter. A failed run that finds it true resets it to false
   * and shows no error dialog, so one cancel covers exactly one run.
   */
  boolean lansatorProcessingCancelled;
  boolean mIsLansatorProcessing;
  /**
   * When it is true, the finish handler returns before any cleanup, so the processing flags, the
   * global in-progress flag and the lansator keep their run-time values and the listener hears
   * nothing.
   */
  boolean stop;

  /**
   * It holds entry.directory while a run is active and is cleared to null by the finish handler.
   */
  String currentlyProcessingLansatorId;
  MeshHelper meshHelper;
  /**
   * Counts the progress callbacks that carried a bitmap in the current run; it is reset to 0 when
   * each run starts.
   */
  int progressCounter;
  LocalLansatorHelperListener listener;

  String DEBUG_TAG = TAG;

  public String getCurrentlyProcessingLansatorId() {
    return currentlyProcessingLansatorId;
  }

  public LansatorClass getLocalLansator() {
    return mLocalLansator;
  }

  public int getProgressCounter() {
    return progressCounter;
  }

  public boolean isLansatorProcessingCancelled() {
    return lansatorProcessingCancelled;
  }

  public boolean isIsLansatorProcessing() {
    return mIsLansatorProcessing;
  }

  /**
   * The result arrives only through the listener: alreadyProcessed when the outputs exist,
   * otherwise onFinish followed by onSuccess or onError, or onDeleted after the user chooses
   * delete. The retry button calls this method again with the same processor and entry.
   */
  public void process(final LansatorProcessor processor, final CameraRecordingDataEntry entry) {

    // Drop the previous lansator and mesh renderer before loading the next one, so a retry starts
    // with a new MeshHelper bound to the current fragment.
    mLocalLansator = null;
    if (meshHelper != null) {
      meshHelper.destroy();
      meshHelper = null;
    }
    System.gc();

    if (listener == null) {
      DLog.e(TAG, "the usage of the LocalLansatorMeshHelper requires a listener");
    }

    final String directory = entry.directory;
    if (VERBOSE) {
      DLog.d(DEBUG_TAG, "Lansator to process: " + directory);
    }

    // the lansator counts as processed once both the mjpeg and its index exist
    boolean mjpegAvailable = new File(IOHelper.getLansatorDirectory() + File.separator + entry.directory
            + File.separator + GlobalConstants.g_LANSATOR_MJPEG).exists() &&
            new File(IOHelper.getLansatorDirectory() + File.separator + entry.directory
                    + File.separator + GlobalConstants.g_LANSATOR_MJPEG_INDEX).exists();

    // This condition is always true because the field was set to null above, so each call reads
    // the directory into a new LansatorClass.
    if (mLocalLansator == null) {
      mLocalLansator = new LansatorClass();
    }

    final String path = IOHelper.getLansatorDirectory() + File.separator + entry.directory;
    // A failed read is only logged, and only when VERBOSE is true; the method then carries on with
    // whatever state the object holds.
    if (!mLocalLansator.readFromFilePath(path) && VERBOSE) {
      DLog.d("onClick", "[FullScreenDataViewController::initializeLansatorViewer] Lansator invalid: %@ " + path);
    }

    final int cameraOrientation = mLocalLansator.getCameraOrientation();
    // It is computed once per call and captured by the callback, so every frame of a run is
    // flipped the same way; for example, a back-camera recording at orientation 90 gives false and
    // one at 270 gives true.
    final boolean shouldFlipMesh = mLocalLansator.wasRecordedUsingFrontCamera()
            || cameraOrientation == 270;

    // The check uses the file state from before processing, so a directory that has the MJPEG but
    // lacks its index is processed again.
    if (!mjpegAvailable) {

      mIsLansatorProcessing = true;
      currentlyProcessingLansatorId = entry.directory;
      progressCounter = 0;

      // the listener supplies the fragment that displays the mesh
      final MeshFragment fragment = listener.startProcessing();

      // This global flag is cleared only in the finish handler, and it stays set if that handler
      // returns early because of stop.
      AppController.setProcessingInProgress(true);
      processor.processEntry(mLocalLansator,
              IOHelper.getLansatorDirectory(),
              entry.directory,
              GlobalConstants.g_LANSATOR_RAW,
              GlobalConstants.g_LANSATOR_MJPEG,
              GlobalConstants.g_LANSATOR_MJPEG_INDEX,
              new ProcessingCallback() {

                @Override
                public void onProgress(int current, int total) {}

                @Override
                public void onProgress(int percentage, int threadId, String image) {
                  // The progress overloads run in a chain from six arguments to three to two, and
                  // the two-argument one does nothing, so percentages are never forwarded to the
                  // listener.
                  onProgress(percentage, threadId);
                }

                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                public void onProgress(int percentComplete, int threadId, String
                        imageLocation, Bitmap
                        bitmap, VisualizationMeshStorage visualizationMeshStorageForIndex, int imageIndex) {
                  onProgress(percentComplete, threadId, imageLocation);
                  // Callbacks without a bitmap change nothing. For example, three callbacks with
                  // bitmaps and one without leave progressCounter at 3, and the listener sees 1, 2
                  // and 3.
                  if (bitmap != null) {
                    progressCounter++;

                    listener.onProgress(progressCounter);

                    if (progressCounter % 1 == 0 || progressCounter == 1) {

                      // The MeshHelper is built on the first bitmap, using that callback's image
                      // location, and is reused for the rest of the run; the next call to process
                      // destroys it.
                      if (meshHelper == null) {
                        meshHelper = new MeshHelper(fragment.getActivity(), fragment, imageLocation);
                      }

                      meshHelper.displayMesh(imageIndex, bitmap, shouldFlipMesh);
                    }
                  }
                }

                @Override
                public void onProcessingFinished(String log, String lansatorLyAmountCounter) {
                  DLog.d("AppEvent", LogIndicatorType.FY_LANSATOR_PROCESSED.getMessage() + " " + lansatorLyAmountCounter);
                  // The amount counter only goes into the event log; the result string itself goes
                  // on to the shared handler.
                  onProcessingFinished(log);
                }

                @Override
                public void onProcessingFinished(String msg, int ticksElapsed) {
                  onProcessingFinished(msg);
                }

                @Override
                public void onProcessingFinished(String result) {

                  if (stop) {
                    DLog.d(TAG, "onProcessingFinished returned. " +
                            "OnStopped has already been called, terminating executing!");
                    return;
                  }

                  // onFinish fires before the flags are cleared, so listener code running inside
                  // it still sees isIsLansatorProcessing as true.
                  listener.onFinish();

                  AppController.setProcessingInProgress(false);

                  mIsLansatorProcessing = false;
                  currentlyProcessingLansatorId = null;

                  if (VERBOSE) {
                    DLog.d(DEBUG_TAG, "----" + result);
                  }
                  // The LansatorClass is released after each finished run, so getLocalLansator returns
                  // null afterwards.
                  if (mLocalLansator != null) {
                    mLocalLansator.delete();
                    mLocalLansator = null;
                  }
                  // result has to be non-null here because equals is called on it; any string
                  // other than exactly "Success" takes the failure path.
                  if (result.equals("Success")) {
                    listener.onSuccess(directory);
                  } else {
                    if (lansatorProcessingCancelled) {
                      lansatorProcessingCancelled = false;
                    } else {

                      if (VERBOSE) {
                        DLog.d(DEBUG_TAG, "Failed to process entry!");
                      }

                      // ask the user whether to retry or delete the lansator
                      final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                            // Retry re-runs the whole method, which checks the output files again,
                            // reloads the lansator and asks the listener for a fragment again.
                            case DialogInterface.BUTTON_POSITIVE:
                              // retry
                              process(processor, entry);
                              break;

                            case DialogInterface.BUTTON_NEGATIVE:
                              File dir = new File(IOHelper.getLansatorDirectory() + File.separator + entry.directory);
                              if (VERBOSE) {
                                DLog.d("processEntry", "Deleting dir: " + dir);
                              }
                              // Removes the files directly inside the lansator directory, then the
                              // directory itself.
                              if (dir.isDirectory()) {
                                String[] children = dir.list();
                                for (int i = 0; i < children.length; i++) {
                                  new File(dir, children[i]).delete();
                                  if (VERBOSE) {
                                    DLog.d("processEntry", "Deleting file / dir: " + children[i]);
                                  }
                                }
                                dir.delete();
                              }

                              // onDeleted is called whether or not the delete calls succeeded,
                              // because their return values are ignored.
                              listener.onDeleted();

                              break;
                          }
                        }
                      };

                      // A single-element array lets the UI-thread runnable hand the built dialog
                      // back out of the anonymous class; it stays null if the activity is
                      // finishing.
                      final AlertDialog[] dialog = new AlertDialog[1];
                      fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          // No dialog is built for an activity that is already finishing, because
                          // showing one would need a live window.
                          if (!fragment.getActivity().isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                            dialog[0] = builder.setMessage(fragment.getResources().getString(R.string.error_processing_lansator))
                                    .setPositiveButton(fragment.getResources().getString(R.string.retry),
                                            dialogClickListener)
                                    .setNegativeButton(fragment.getResources().getString(R.string.cancel),
                                            dialogClickListener).show();
                          }
                        }
                      });

                      listener.onError(dialog[0]);
                    }
                  }
                }
              });
    } else {
      // already processed
      if (VERBOSE) {
        DLog.d("onClick", "Lansator has been processed! Starting fullscreen viewer.");
      }

      // This path leaves mIsLansatorProcessing, currentlyProcessingLansatorId and progressCounter
      // untouched, and the newly read lansator stays available from getLocalLansator.
      listener.alreadyProcessed(directory);

    }
  }

  public void setCurrentlyProcessingLansatorId(String currentlyProcessingLansatorId) {
    this.currentlyProcessingLansatorId = currentlyProcessingLansatorId;
  }

  public void setLansatorProcessingCancelled(boolean lansatorProcessingCancelled) {
    this.lansatorProcessingCancelled = lansatorProcessingCancelled;
  }

  public void setIsLansatorProcessing(boolean mIsLansatorProcessing) {
    this.mIsLansatorProcessing = mIsLansatorProcessing;
  }

  /**
   * Returns this so the listener can be attached in the same expression that creates the helper,
   * before process is called.
   */
  public LocalLansatorMeshHelper withListener(final LocalLansatorHelperListener listener) {
    this.listener = listener;
    return this;
  }
}
