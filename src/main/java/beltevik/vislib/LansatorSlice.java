/*
 * Views a native slice through its pointer; the frame getters read it natively, and delete frees
 * it only when the wrapper owns it, clearing ownership first so later calls, finalize included,
 * free nothing.
 */
package beltevik.vislib;

import proguard.KeepNative;

/**
 * One slice of a processed lansator: the frames from start_frame to end_frame.
 */
@KeepNative
public class LansatorSlice {
  public transient long cPtr;
  public transient boolean cMemOwn;

  public LansatorSlice(long cPtr, boolean cMemoryOwn) {
    this.cPtr = cPtr;
    cMemOwn = cMemoryOwn;
  }

  public int getStart_frame() {
    return getStart_frame(cPtr);
  }

  public int getEnd_frame() {
    return getEnd_frame(cPtr);
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (cMemOwn) {
        cMemOwn = false;
        delete_LansatorSlice(cPtr);
      }
      // Zeroed even when unowned, so repeat calls do nothing.
      cPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public static native int getStart_frame(long cPtr);
  public static native int getEnd_frame(long cPtr);
  public static native void delete_LansatorSlice(long cPtr);
}
