/*
 * Wraps a native lansator description behind the raw pointer cPtr. The no-argument constructor
 * allocates one and owns it, while the two-argument one adopts a pointer under the caller's
 * ownership flag. Every accessor forwards cPtr to a static native of the same name, so the Java
 * object holds no copy of the native values. Values are persisted with saveToMagicFile and read
 * back with loadFromMagicFile. delete() frees an owned object once, with finalize as a fallback,
 * and afterwards every call passes 0 to the native side.
 */
package beltevik.vislib;

import proguard.KeepNative;

/**
 * Java side of vislib's description of one lansator (its frames, camera, slices, placemark and
 * recording settings). The data lives in the native object that cPtr addresses; the magic file
 * (lansator.magic) is where it is saved and loaded.
 */
@KeepNative
public class Lansator {
  /**
   * Address of the native object, 0 once delete() has run. Every wrapper method passes it to the
   * natives unchanged.
   */
  public transient long cPtr;
  /**
   * True only while this instance must free the native object itself. delete() clears it before
   * freeing, so the object is freed at most once.
   */
  public transient boolean cMemOwn;
  /** Kept on the Java side, like LansatorDataBundle's references; null until set. */
  public LansatorFrameInformationVec frameTimestamps = null;

  /**
   * Adopts an existing native object. With cMemoryOwn false, delete() and finalize only drop the
   * pointer and leave freeing to the owner. With true, this instance frees it.
   */
  public Lansator(long cPtr, boolean cMemoryOwn) {
    this.cPtr = cPtr;
    cMemOwn = cMemoryOwn;
  }

  /**
   * Allocates a fresh native object and takes ownership of it, so delete() or finalize frees it.
   */
  public Lansator() {
    this(new_Lansator(), true);
  }

  /**
   * Null-safe unwrapping for natives that take a pointer. getCPtr(null) is 0, and so is getCPtr of
   * a deleted instance.
   */
  public static long getCPtr(Lansator obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  /**
   * Synchronized so an explicit call and the finalizer thread cannot both free the pointer. The
   * first call on an owning instance frees and zeroes it, and any later call finds cPtr at 0 and
   * does nothing.
   */
  public synchronized void delete() {
    if (cPtr != 0) {
      if (cMemOwn) {
        cMemOwn = false;
        delete_Lansator(cPtr);
      }
      cPtr = 0;
    }
  }

  /**
   * Covers instances that were never deleted by running delete() on the finalizer thread. This is
   * why delete() is synchronized.
   */
  @Override
  public void finalize() {
    delete();
  }

  /** Resets every value to that of a new Lansator. */
  public void setDefaultValues() {
    // Pair it with loadFromMagicFile when a load must not inherit values left over from earlier
    // use, since loading keeps whatever the file lacks.
    setDefaultValues(cPtr);
  }

  /**
   * Writes the native values to the path and returns the native result. The Java field
   * frameTimestamps is not passed to this call.
   */
  public boolean saveToMagicFile(String path) {
    return saveToMagicFile(cPtr, path);
  }

  /** Reads the values a magic file holds; those it lacks keep their current value. */
  public boolean loadFromMagicFile(String path) {
    // Loading into an object already filled from another file mixes the two. For example, a value
    // that only the first file set survives the second load. Calling setDefaultValues first avoids
    // this.
    return loadFromMagicFile(cPtr, path);
  }

  /**
   * Returns the Java-held reference, which is null until setFrameTimestamps is called. Nothing is
   * read from the native object.
   */
  public LansatorFrameInformationVec getFrameTimestamps() {
    return frameTimestamps;
  }

  public void setFrameTimestamps(LansatorFrameInformationVec timestamps) {
    // Stores the reference only and makes no native call, so these timestamps do not reach the
    // native object through this setter.
    frameTimestamps = timestamps;
  }

  public LansatorSize getCameraSize() {
    // A new LansatorSize is made for each call and filled by the native as an out-parameter. Each
    // result is therefore a separate object the caller may keep.
    LansatorSize size = new LansatorSize();
    getCameraSize(cPtr, size);
    return size;
  }

  public LansatorSize getProcessedSize() {
    LansatorSize size = new LansatorSize();
    // Uses the same out-parameter pattern as getCameraSize, here for the processed size.
    getProcessedSize(cPtr, size);
    return size;
  }

  /** A copy of slice i; an index out of range gives an empty slice. */
  public LansatorSlice getSlice(int i) {
    // Wraps the pointer from the native getSlice with ownership true, so the returned slice frees
    // its own copy. Bound the index by getNumberOfSlices to visit every slice.
    return new LansatorSlice(getSlice(cPtr, i), true);
  }

  /** The placemark this lansator holds: what is set on it is set on the lansator. */
  public LansatorPlacemark getPlacemark() {
    // Passes this lansator to the wrapper in place of an ownership flag. The placemark is tied to
    // this object rather than owning a separate copy.
    return new LansatorPlacemark(getPlacemark(cPtr), this);
  }

  public float getGravityX() {
    // Reads straight from the native object on each call, as do the other getters. The Java side
    // caches no value.
    return getGravityX(cPtr);
  }

  public float getGravityY() {
    return getGravityY(cPtr);
  }

  public float getCurvature() {
    return getCurvature(cPtr);
  }

  public boolean wasRecordedUsingFrontCamera() {
    return wasRecordedUsingFrontCamera(cPtr);
  }

  /**
   * Writes the same front-camera flag that wasRecordedUsingFrontCamera reads.
   */
  public void setWhetherRecordedWithFrontCamera(boolean value) {
    setWhetherRecordedWithFrontCamera(cPtr, value);
  }

  /**
   * The stabilized, processed and camera frame counts are separate native values. None is derived
   * from another on the Java side.
   */
  public int getNumberOfStabilizedFrames() {
    return getNumberOfStabilizedFrames(cPtr);
  }

  public int getNumberOfProcessedFrames() {
    return getNumberOfProcessedFrames(cPtr);
  }

  public int getStabilizationDataFrameOffset() {
    return getStabilizationDataFrameOffset(cPtr);
  }

  public int getNumberOfSlices() {
    return getNumberOfSlices(cPtr);
  }

  public int getStartFrame() {
    // Start frame, end frame and thumbnail index are each read and written as separate native
    // values, one call per value.
    return getStartFrame(cPtr);
  }

  public void setStartFrame(int value) {
    setStartFrame(cPtr, value);
  }

  public int getEndFrame() {
    return getEndFrame(cPtr);
  }

  public void setEndFrame(int value) {
    setEndFrame(cPtr, value);
  }

  public int getThumbnailIndex() {
    return getThumbnailIndex(cPtr);
  }

  public void setThumbnailIndex(int value) {
    setThumbnailIndex(cPtr, value);
  }

  public boolean isLoopClosed() {
    // The loop flag. FrameBlender.setLoopClosed takes such a flag together with a start and end
    // frame.
    return isLoopClosed(cPtr);
  }

  public void setLoopClosed(boolean value) {
    setLoopClosed(cPtr, value);
  }

  public int getNumberOfCameraFrames() {
    return getNumberOfCameraFrames(cPtr);
  }

  public void setNumberOfCameraFrames(int value) {
    setNumberOfCameraFrames(cPtr, value);
  }

  /**
   * The setters from here through setAverageISOValue write recording and processing settings. Each
   * passes its value straight to the native object and has no Java getter.
   */
  public void setMaxNumberFrames(int value) {
    setMaxNumberFrames(cPtr, value);
  }

  public void setMaxReadyForMoreMediaDataCheckFails(int value) {
    setMaxReadyForMoreMediaDataCheckFails(cPtr, value);
  }

  public void setCameraFPSIndicatorFrameWindowSize(int value) {
    setCameraFPSIndicatorFrameWindowSize(cPtr, value);
  }

  public void setPostProcessingWidth(int value) {
    setPostProcessingWidth(cPtr, value);
  }

  public void setStabilizationSmoothingIterations(int value) {
    setStabilizationSmoothingIterations(cPtr, value);
  }

  public void setStabilizationSmoothingRange(int value) {
    setStabilizationSmoothingRange(cPtr, value);
  }

  public void setMaxStabilizationMotion(int value) {
    setMaxStabilizationMotion(cPtr, value);
  }

  public void setMaxLowFPSISOValue(int value) {
    setMaxLowFPSISOValue(cPtr, value);
  }

  public void setMinHighFPSISOValue(int value) {
    setMinHighFPSISOValue(cPtr, value);
  }

  public void setNumFramesToCrop(int value) {
    setNumFramesToCrop(cPtr, value);
  }

  public void setCurrentVersionNumber(int value) {
    setCurrentVersionNumber(cPtr, value);
  }

  public void setMJPEGVideoFPS(int value) {
    setMJPEGVideoFPS(cPtr, value);
  }

  public void setH264RecordingVideoFPS(int value) {
    setH264RecordingVideoFPS(cPtr, value);
  }

  public void setH264UploadVideoFPS(int value) {
    setH264UploadVideoFPS(cPtr, value);
  }

  public void setApplyFaceDetectionForStabilization(boolean value) {
    setApplyFaceDetectionForStabilization(cPtr, value);
  }

  public void setWriteMJPEGLansatorUsingGPU(boolean value) {
    setWriteMJPEGLansatorUsingGPU(cPtr, value);
  }

  public void setEnableStandardUnsharpenFilter(boolean value) {
    setEnableStandardUnsharpenFilter(cPtr, value);
  }

  public void setWasRecordedInNightMode(boolean value) {
    setWasRecordedInNightMode(cPtr, value);
  }

  public void setReadyForMoreMediaDataSleepTime(float value) {
    setReadyForMoreMediaDataSleepTime(cPtr, value);
  }

  public void setMaxStabilizationAngle(float value) {
    setMaxStabilizationAngle(cPtr, value);
  }

  public void setLansatorQuality(float value) {
    setLansatorQuality(cPtr, value);
  }

  public void setAverageISOValue(float value) {
    setAverageISOValue(cPtr, value);
  }

  public void setCameraFile(String value) {
    // The camera, processed, offsets and motion file names are stored as given, so the paths are
    // whatever the caller passes.
    setCameraFile(cPtr, value);
  }

  public void setProcessedFile(String value) {
    setProcessedFile(cPtr, value);
  }

  public void setOffsetsFile(String value) {
    setOffsetsFile(cPtr, value);
  }

  public void setMotionFile(String value) {
    setMotionFile(cPtr, value);
  }

  public String getDeviceID() {
    // The string getters return what the native side returns. The Java side adds no default for an
    // unset value.
    return getDeviceID(cPtr);
  }

  public void setDeviceID(String value) {
    setDeviceID(cPtr, value);
  }

  public String getUniqueDeviceID() {
    return getUniqueDeviceID(cPtr);
  }

  public void setUniqueDeviceID(String value) {
    setUniqueDeviceID(cPtr, value);
  }

  public void setAppVersionUsedToRecord(String value) {
    setAppVersionUsedToRecord(cPtr, value);
  }

  public void setAppVersionUsedToUpload(String value) {
    setAppVersionUsedToUpload(cPtr, value);
  }

  public String getSelectedFilterID() {
    // The filter ID and parameter, and the adjustment filter lists, are kept as plain strings. The
    // Java side imposes no list format.
    return getSelectedFilterID(cPtr);
  }

  public void setSelectedFilterID(String value) {
    setSelectedFilterID(cPtr, value);
  }

  public String getSelectedFilterParameter() {
    return getSelectedFilterParameter(cPtr);
  }

  public void setSelectedFilterParameter(String value) {
    setSelectedFilterParameter(cPtr, value);
  }

  public String getListOfAdjustmentFilters() {
    return getListOfAdjustmentFilters(cPtr);
  }

  public void setListOfAdjustmentFilters(String value) {
    setListOfAdjustmentFilters(cPtr, value);
  }

  public String getListOfAdjustmentFilterParameters() {
    return getListOfAdjustmentFilterParameters(cPtr);
  }

  public void setListOfAdjustmentFilterParameters(String value) {
    setListOfAdjustmentFilterParameters(cPtr, value);
  }

  /**
   * Each static native takes the raw pointer first. The instance methods above only forward to
   * these.
   */
  public static native long new_Lansator();
  public static native void delete_Lansator(long cPtr);
  public static native void setDefaultValues(long cPtr);
  public static native boolean saveToMagicFile(long cPtr, String path);
  public static native boolean loadFromMagicFile(long cPtr, String path);
  /**
   * The native fills the passed LansatorSize rather than returning a new one.
   */
  public static native void getCameraSize(long cPtr, LansatorSize out);
  public static native void getProcessedSize(long cPtr, LansatorSize out);
  /**
   * Returns a raw pointer, which getSlice(int) wraps as an owned slice.
   */
  public static native long getSlice(long cPtr, int i);
  /**
   * Returns a raw pointer, which getPlacemark() wraps together with this lansator.
   */
  public static native long getPlacemark(long cPtr);
  public static native float getGravityX(long cPtr);
  public static native float getGravityY(long cPtr);
  public static native float getCurvature(long cPtr);
  public static native boolean wasRecordedUsingFrontCamera(long cPtr);
  public static native void setWhetherRecordedWithFrontCamera(long cPtr, boolean value);
  public static native int getNumberOfStabilizedFrames(long cPtr);
  public static native int getNumberOfProcessedFrames(long cPtr);
  public static native int getStabilizationDataFrameOffset(long cPtr);
  public static native int getNumberOfSlices(long cPtr);
  public static native int getStartFrame(long cPtr);
  public static native void setStartFrame(long cPtr, int value);
  public static native int getEndFrame(long cPtr);
  public static native void setEndFrame(long cPtr, int value);
  public static native int getThumbnailIndex(long cPtr);
  public static native void setThumbnailIndex(long cPtr, int value);
  public static native boolean isLoopClosed(long cPtr);
  public static native void setLoopClosed(long cPtr, boolean value);
  public static native int getNumberOfCameraFrames(long cPtr);
  public static native void setNumberOfCameraFrames(long cPtr, int value);
  public static native void setMaxNumberFrames(long cPtr, int value);
  public static native void setMaxReadyForMoreMediaDataCheckFails(long cPtr, int value);
  public static native void setCameraFPSIndicatorFrameWindowSize(long cPtr, int value);
  public static native void setPostProcessingWidth(long cPtr, int value);
  public static native void setStabilizationSmoothingIterations(long cPtr, int value);
  public static native void setStabilizationSmoothingRange(long cPtr, int value);
  public static native void setMaxStabilizationMotion(long cPtr, int value);
  public static native void setMaxLowFPSISOValue(long cPtr, int value);
  public static native void setMinHighFPSISOValue(long cPtr, int value);
  public static native void setNumFramesToCrop(long cPtr, int value);
  public static native void setCurrentVersionNumber(long cPtr, int value);
  public static native void setMJPEGVideoFPS(long cPtr, int value);
  public static native void setH264RecordingVideoFPS(long cPtr, int value);
  public static native void setH264UploadVideoFPS(long cPtr, int value);
  public static native void setApplyFaceDetectionForStabilization(long cPtr, boolean value);
  public static native void setWriteMJPEGLansatorUsingGPU(long cPtr, boolean value);
  public static native void setEnableStandardUnsharpenFilter(long cPtr, boolean value);
  public static native void setWasRecordedInNightMode(long cPtr, boolean value);
  public static native void setReadyForMoreMediaDataSleepTime(long cPtr, float value);
  public static native void setMaxStabilizationAngle(long cPtr, float value);
  public static native void setLansatorQuality(long cPtr, float value);
  public static native void setAverageISOValue(long cPtr, float value);
  public static native void setCameraFile(long cPtr, String value);
  public static native void setProcessedFile(long cPtr, String value);
  public static native void setOffsetsFile(long cPtr, String value);
  public static native void setMotionFile(long cPtr, String value);
  public static native String getDeviceID(long cPtr);
  public static native void setDeviceID(long cPtr, String value);
  public static native String getUniqueDeviceID(long cPtr);
  public static native void setUniqueDeviceID(long cPtr, String value);
  public static native void setAppVersionUsedToRecord(long cPtr, String value);
  public static native void setAppVersionUsedToUpload(long cPtr, String value);
  public static native String getSelectedFilterID(long cPtr);
  public static native void setSelectedFilterID(long cPtr, String value);
  public static native String getSelectedFilterParameter(long cPtr);
  public static native void setSelectedFilterParameter(long cPtr, String value);
  public static native String getListOfAdjustmentFilters(long cPtr);
  public static native void setListOfAdjustmentFilters(long cPtr, String value);
  public static native String getListOfAdjustmentFilterParameters(long cPtr);
  public static native void setListOfAdjustmentFilterParameters(long cPtr, String value);
}
