/*
 * Holds a raw native pointer value with no ownership. The second constructor argument is ignored,
 * and nothing here frees the pointer. getCPtr returns 0 for null.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

/**
 * Class which handles the shared pointer connection
 */
@KeepNative
public class SWIGTYPE_p_std__shared_ptrT_beltevik__IMUSource_t {
  public transient long swigCPtr;

  /**
   * The boolean is accepted but not stored.
   */
  public SWIGTYPE_p_std__shared_ptrT_beltevik__IMUSource_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  public SWIGTYPE_p_std__shared_ptrT_beltevik__IMUSource_t() {
    swigCPtr = 0;
  }

  public static long getCPtr(SWIGTYPE_p_std__shared_ptrT_beltevik__IMUSource_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
