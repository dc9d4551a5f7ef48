/*
 * Wraps a native skeleton, a sequence of joints, using the same pointer and ownership pattern as
 * the joint handle. Callers read size() and then get(i) for each index below it, as Skeleton does.
 * Each get returns a new joint handle marked as owner of the returned native pointer.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

@KeepNative
public class SkeletonWrapper {
  public transient boolean cMemOwn;
  /**
   * Holds the native address, where 0 means detached; both fields are skipped by serialization.
   */
  public transient long cPtr;

  public SkeletonWrapper() {
    cPtr = 0;
  }

  public SkeletonWrapper(long cLongPtr, boolean cMemoryOwn) {
    cMemOwn = cMemoryOwn;
    cPtr = cLongPtr;
  }

  // ==========================================================================
  // Release c obj pointer.
  // ==========================================================================
  public static final native void delete(long ptr);

  // ==========================================================================
  // Get c pointer memory reference.
  // ==========================================================================
  public static final native long get(long ptr, SkeletonWrapper self,
      int index);

  // ==========================================================================
  // Get c obj pointer.
  // ==========================================================================
  public static long getCPtr(SkeletonWrapper obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  public static final native int size(long ptr, SkeletonWrapper self);

  // ==========================================================================
  // Release c pointer memory reference ownership.
  // ==========================================================================
  public synchronized void delete() {
    // Clearing cMemOwn before the native delete makes repeated calls, such as delete and then
    // finalize, free the skeleton at most once.
    if (cPtr != 0) {
      if (cMemOwn) {
        cMemOwn = false;
        SkeletonWrapper.delete(cPtr);
      }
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

  public SkeletonJointWrapper get(int index) {
    // The local cPtr shadows the field, so this.cPtr is the skeleton's address and cPtr is the
    // joint's.
    long cPtr = get(this.cPtr, this, index);
    // Passing true makes the joint handle free its native joint when it is deleted or finalized.
    return new SkeletonJointWrapper(cPtr, true);
  }

  public int size() {
    return SkeletonWrapper.size(cPtr, this);
  }
}
