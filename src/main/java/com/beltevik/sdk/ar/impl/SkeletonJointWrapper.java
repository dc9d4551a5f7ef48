/*
 * Wraps a native joint object. cPtr holds its address and cMemOwn says whether this handle must
 * free it. Each instance getter forwards to a static native method, passing cPtr and this.
 * delete() releases owned native memory once and then detaches the handle, and finalize calls
 * delete so garbage collection releases memory the handle still owns. After delete, getters pass a
 * pointer of 0 to native code.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

@KeepNative
public class SkeletonJointWrapper {
  /**
   * Both fields are transient, so Java serialization skips the native address and ownership flag.
   */
  public transient boolean cMemOwn;
  public transient long cPtr;

  /**
   * A cPtr of 0 means no native object, and cMemOwn keeps its default of false.
   */
  public SkeletonJointWrapper() {
    cPtr = 0;
  }

  public SkeletonJointWrapper(long cLongPtr, boolean cMemoryOwn) {
    cMemOwn = cMemoryOwn;
    cPtr = cLongPtr;
  }

  // ==========================================================================
  // Release c obj pointer.
  // ==========================================================================
  public static final native void delete(long ptr);


  // ==========================================================================
  // Get c obj pointer.
  // ==========================================================================
  public static long getCPtr(SkeletonJointWrapper obj) {
    // Maps a null handle to pointer 0 instead of throwing.
    return (obj == null) ? 0 : obj.cPtr;
  }

  // ==========================================================================
  // Accessing joint confidence data.
  // ==========================================================================
  public static final native double getConfidence(long ptr,
      SkeletonJointWrapper self);

  // ==========================================================================
  // Accessing joint position data.
  // ==========================================================================
  public static final native double[] getPosition(long ptr,
      SkeletonJointWrapper self);

  // ==========================================================================
  // Retrieve if joint has valid depth
  // ==========================================================================
  public static final native boolean hasValidDepth(long ptr, SkeletonJointWrapper self);

  // ==========================================================================
  // Accessing joint isInferred data.
  // ==========================================================================
  public static final native boolean isInferred(long ptr,
      SkeletonJointWrapper self);

  // ==========================================================================
  // Accessing joint isValid data.
  // ==========================================================================
  public static final native boolean isValid(long ptr,
      SkeletonJointWrapper self);

  // ==========================================================================
  // Release c pointer memory reference ownership.
  // ==========================================================================
  public synchronized void delete() {
    // Synchronized, and cMemOwn is cleared before the native delete, so an explicit delete
    // followed by finalize frees the native object at most once.
    if (cPtr != 0) {
      if (cMemOwn) {
        cMemOwn = false;
        SkeletonJointWrapper.delete(cPtr);
      }
      // Zeroed even when the handle does not own the memory, so the handle no longer refers to the
      // native object.
      cPtr = 0;
    }
  }

  // ==========================================================================
  // Finalize the obj.
  // ==========================================================================
  @Override
  public void finalize() {
    delete();
  }

  public double getConfidence() {
    // Every getter uses the current cPtr, so after delete it receives 0.
    return SkeletonJointWrapper.getConfidence(cPtr, this);
  }

  public double[] getPosition() {
    return SkeletonJointWrapper.getPosition(cPtr, this);
  }

  public boolean hasValidDepth() {
    return SkeletonJointWrapper.hasValidDepth(cPtr, this);
  }

  public boolean isInferred() {
    return SkeletonJointWrapper.isInferred(cPtr, this);
  }

  public boolean isValid() {
    return SkeletonJointWrapper.isValid(cPtr, this);
  }
}
