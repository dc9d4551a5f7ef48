package beltevik.vislib;

import proguard.KeepNative;

/**
 * Interface to the native Lansator processing library.
 */

@KeepNative
public class LansatorProcessorWrapper {

  /**
   * thumbnailZoomMode is the ZoomMode ordinal. A returned 0 means no job could be prepared.
   */
  public final native static long prepareJob(Object fyuerJSON,
                                             String outputPath,
                                             boolean deleteInputOnSuccess,
                                             boolean deleteInputOnFailure,
                                             boolean processHybridRecording,
                                             int thumbnailZoomMode,
                                             boolean saveProcessingResults,
                                             boolean collectProcessingMetrics);


  /**
   * These constants reach native code by ordinal, so reordering or inserting them changes the
   * value the native side receives. makeProcessingJob calls ordinal(), so a null mode throws
   * NullPointerException.
   */
  public enum ZoomMode {
    NONE,
    FULL,
    FULL_WITH_NONE_FOR_360
  }

  /** creates processing job that can be either started or cancelled using methods of LansatorProcessorJob
   *
   * @param fyuserJSON content of the lansator.json file to be processed
   * @param outputPath full path to the outcoming lansator file
   * @param deleteInputOnSuccess whether to delete the input after successful job completion
   * @param deleteInputOnFailure whether to delete the input after failed job completion
   * @param processHybridRecording whether to process a hybrid recording
   * @param thumbnailZoomMode zoom mode of the generated thumbnails
   * @param saveProcessingResults whether to save processing results
   * @param collectProcessingMetrics whether to collect processing metrics
   * @return processor job, or null if the job could not be prepared
   */
  public static LansatorProcessorJob makeProcessingJob(Object fyuserJSON,
                                                    String outputPath,
                                                    boolean deleteInputOnSuccess,
                                                    boolean deleteInputOnFailure,
                                                    boolean processHybridRecording,
                                                    ZoomMode thumbnailZoomMode,
                                                    boolean saveProcessingResults,
                                                    boolean collectProcessingMetrics) {

    // the native side takes the zoom mode as its ordinal
    long jobPtr = prepareJob(fyuserJSON, outputPath, deleteInputOnSuccess, deleteInputOnFailure,
            processHybridRecording, thumbnailZoomMode.ordinal(), saveProcessingResults, collectProcessingMetrics);
    // The caller owns the returned job. LansatorProcessorJob has no finalizer, so its native memory
    // is freed only by startBlocking or delete.
    return jobPtr != 0 ? new LansatorProcessorJob(jobPtr) : null;
  }

  /** creates and runs processing job
   *
   * @param fyuserJSON content of the lansator.json file to be processed
   * @param outputPath full path to the outcoming lansator file
   * @param deleteInputOnSuccess whether to delete the input after successful job completion
   * @param deleteInputOnFailure whether to delete the input after failed job completion
   * @param processHybridRecording whether to process a hybrid recording
   * @param thumbnailZoomMode zoom mode of the generated thumbnails
   * @param saveProcessingResults whether to save processing results
   * @param collectProcessingMetrics whether to collect processing metrics
   * @return true if processing job was created and completed successfully
   */
  public static boolean startProcessing(Object fyuserJSON,
                                        String outputPath,
                                        boolean deleteInputOnSuccess,
                                        boolean deleteInputOnFailure,
                                        boolean processHybridRecording,
                                        ZoomMode thumbnailZoomMode,
                                        boolean saveProcessingResults,
                                        boolean collectProcessingMetrics) {

    // This blocks until processing ends. Depending on the two delete flags, the input may be
    // removed on success, on failure, or both.
    LansatorProcessorJob job = makeProcessingJob(fyuserJSON, outputPath, deleteInputOnSuccess, deleteInputOnFailure,
                                              processHybridRecording, thumbnailZoomMode, saveProcessingResults, collectProcessingMetrics);

    // A job that could not be prepared counts as a failure. startBlocking frees the job, so no
    // native job outlives this call.
    return job == null ? false : job.startBlocking();
  }
};
