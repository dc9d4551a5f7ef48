/*
 * Wraps a native address object by its pointer: the no-argument constructor allocates and owns
 * one, getCPtr hands the pointer to native calls, and delete or finalize frees it only when owned.
 */
package beltevik.vislib;

import proguard.KeepNative;

/**
 * The address part of a LansatorPlacemark.
 */
@KeepNative
public class LansatorAddress {
  public transient long cPtr;
  public transient boolean cMemOwn;

  public LansatorAddress(long cPtr, boolean cMemoryOwn) {
    this.cPtr = cPtr;
    cMemOwn = cMemoryOwn;
  }

  public LansatorAddress() {
    this(new_LansatorAddress(), true);
  }

  public static long getCPtr(LansatorAddress obj) {
    // A null address passes as pointer 0.
    return (obj == null) ? 0 : obj.cPtr;
  }

  public void setLocality(String value) {
    setLocality(cPtr, value);
  }

  public void setCountry(String value) {
    setCountry(cPtr, value);
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (cMemOwn) {
        // Cleared before freeing, so a repeated delete or a later finalize never frees twice.
        cMemOwn = false;
        delete_LansatorAddress(cPtr);
      }
      cPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public static native long new_LansatorAddress();
  public static native void delete_LansatorAddress(long cPtr);
  public static native void setLocality(long cPtr, String value);
  public static native void setCountry(long cPtr, String value);
}
