/*
 * Holds a native IMU source pointer and a flag saying whether this wrapper owns it; delete frees
 * the native object only when it is owned, then clears both fields.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

/**
 * Java wrapper around a native IMU source.
 */
@KeepNative
public class ARAndroidIMUSource {
  public transient long swigCPtr;
  public transient boolean swigCMemOwn;
  
  public ARAndroidIMUSource(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(ARAndroidIMUSource obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @Override
  public void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is cleared before the native delete, so a repeated call cannot free the object
        // again.
        swigCMemOwn = false;
        ARAndroidIMUSourceWrapperJNI.delete_ARAndroidIMUSource(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public ARAndroidIMUSource() {
    // Creates a new native source that this wrapper owns.
    this(ARAndroidIMUSourceWrapperJNI.new_ARAndroidIMUSource(), true);
  }

  public SWIGTYPE_p_std__shared_ptrT_beltevik__IMUSource_t getNative() {
    return new SWIGTYPE_p_std__shared_ptrT_beltevik__IMUSource_t(ARAndroidIMUSourceWrapperJNI.ARAndroidIMUSource_getNative(swigCPtr, this), true);
  }

}
