/*
 * Wraps a native processing job handle. The constructor registers this object with the native side
 * so that its private callbacks can update progress. startBlocking runs the job and then frees it,
 * after which cancel, delete and startBlocking do nothing.
 */
package beltevik.vislib;

import proguard.KeepNative;

@KeepNative
public class LansatorProcessorJob {

  public final static native void deleteNative(long jarg1);
  public final static native void cancel(long jarg1);
  public final static native boolean startProcessing(long jarg1);
  public final static native void registerSelf(long jarg1, LansatorProcessorJob jarg2);

  public transient long cPtr;
  public double progress;

  public LansatorProcessorJob(long cPointer) {
    cPtr = cPointer;
    registerSelf(cPtr, this);
    this.progress = 0;
  }

  public double progress() {
    return progress;
  }

  public synchronized void cancel() {
    if (cPtr != 0) {
      cancel(cPtr);
    }
  }

  public boolean startBlocking() {
    if (cPtr != 0) {
      boolean result = startProcessing(cPtr);
      // Frees the native job whether processing succeeded or not, so a second startBlocking call
      // returns false.
      delete();
      return result;
    }
    return false;
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      deleteNative(cPtr);
      cPtr = 0;
    }
  }

  // Callbacks invoked from native code.
  private void notifyCancelled() {}
  private void setProgress(double progress) {
    this.progress = progress;
  }
};
