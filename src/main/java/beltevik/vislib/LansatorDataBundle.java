package beltevik.vislib;

import android.util.Log;

import proguard.KeepNative;

/**
 *  A bundle of data required to either re-process or render previously recorded lansator.
 */
@KeepNative
public class LansatorDataBundle {
  /**
   * Address of the native object. It is 0 once deleted, and getCPtr also gives 0 for a null
   * bundle.
   */
  public transient long cPtr;
  /**
   * True only when this instance must free the native object. The no-arg constructor sets it.
   */
  public transient boolean cMemOwn;

  /**
   * The getters return these Java fields rather than reading the native side. They hold whatever
   * was last passed to the setters, and are null until then.
   */
  public FrameBlender frameBlender = null;
  public Lansator lansator = null;
  public boolean legacy = false;

  public LansatorDataBundle(long cPtr, boolean cMemoryOwn) {
    cMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  public LansatorDataBundle() {
    this(new_LansatorDataBundle(), true);
  }

  public static long getCPtr(LansatorDataBundle swigObject) {
    return swigObject != null ? swigObject.cPtr : 0;
  }

  /**
   * Ownership is cleared before the native free, so a second call cannot free twice. A pointer
   * this instance does not own is only forgotten.
   */
  public synchronized void delete() {
    if (cPtr != 0) {
      if (cMemOwn) {
        cMemOwn = false;
        delete_LansatorDataBundle(cPtr);
      }
      cPtr = 0;
    }
  }

  @Override
  public void finalize() {
    // After an explicit delete this does nothing, because cPtr is already 0.
    delete();
  }

  public native static long new_LansatorDataBundle();
  public native static void delete_LansatorDataBundle(long object);

  /** @return data of the scene model */
  public native static String getSceneModelStr(long object);
  public String getSceneModelStr() {
    return getSceneModelStr(cPtr);
  }

  /** @return raw data of the scene model */
  public native static String getRawSceneModelStr(long object);
  public String getRawSceneModelStr() {
    return getRawSceneModelStr(cPtr);
  }

  /** @return native value of the container type */
  public native static int getContainerType(long object);
  public LansatorContainerType getContainerType() {
    // Legacy bundles never ask the native side. No stabilized frames means RECORDED, and one or
    // more means PROCESSED. This requires lansator to be set.
    if (legacy) {
      return (lansator.getNumberOfStabilizedFrames() < 1)? LansatorContainerType.RECORDED : LansatorContainerType.PROCESSED;
    } else {
      int value = getContainerType(cPtr);

      try {
        return LansatorContainerType.swigToEnum(value);
      } catch (IllegalArgumentException e) {
        Log.e("LansatorDataBundle", "Failed to convert swig to enum in LansatorContainerType!");
        return null;
      }
    }
  }

  /** @return bytes offset from beginning of the lansator file, where valid ibras data starts */
  public native static int getIbrasDataOffset(long object);
  public int getIbrasDataOffset() {
    return getIbrasDataOffset(cPtr);
  }

  /** @return bytes offset from beginning of the file, where image data for the lansator are located */
  public native static int getImageDataOffset(long object);
  public int getImageDataOffset() {
    return getImageDataOffset(cPtr);
  }

  /** @return size of the image data in bytes */
  public native static int getImageDataSize(long object);
  public int getImageDataSize() {
    return getImageDataSize(cPtr);
  }

  /** @return native pointer to the frame blender */
  public native static long getFrameBlender(long object);

  public FrameBlender getFrameBlender() {
    return frameBlender;
  }

  /** sets new frame blender
   * @param object new value */
  public native static void setFrameBlender(long object, long frameBlender);
  public void setFrameBlender(FrameBlender object) {
    // Holding the Java reference keeps the object reachable for as long as this bundle is.
    setFrameBlender(cPtr, FrameBlender.getCPtr(object));
    frameBlender = object;
  }

  /** @return native pointer to the lansator */
  public native static long getLansator(long object);

  public Lansator getLansator() {
    return lansator;
  }

  /** sets new lansator
   * @param object new value */
  public native static void setLansator(long object, long lansator);

  public void setLansator(Lansator object) {
    setLansator(cPtr, Lansator.getCPtr(object));
    lansator = object;
  }

  public void setLegacy() {
    legacy = true;
  }

  public boolean isLegacy() {
    return legacy;
  }
}
