/*
 * Drives a native rolling-shutter calibration through the handle in cPtrPtr. The constructor
 * creates the native object, analyzeLightPulse hands it each frame's native pointer and returns
 * its Result, reset clears its state, and finalize deletes it. Every public method checks the
 * handle against 0 first, so when creation yields 0, analyzeLightPulse returns null and the other
 * methods do nothing.
 */
package beltevik.vislib;

import com.beltevik.sdk.ar.impl.ARAndroidImageSource;

import proguard.KeepNative;

@KeepNative
public class RollingShutterCalibration
{
  public long cPtrPtr = 0;

  public static class Result
  {
    public boolean enoughData = false;
    public boolean calibrationFailed = false;
    public double progress = 0.0;
    public double sensorReadoutTime = 0.0;
    public double sensorReadoutTimeAccumulated = 0.0;
  }

  public RollingShutterCalibration()
  {
    // Default sensor readout time and line count.
    final double readoutTime = 0.064e-3;
    final int lineCount = 100;
    cPtrPtr = createNative(readoutTime, lineCount);
  }

  public Result analyzeLightPulse(ARAndroidImageSource visFrame, boolean doReset)
  {
    if (cPtrPtr != 0) {
      return analyzeLightPulse(cPtrPtr, ARAndroidImageSource.getCPtr(visFrame), doReset);
    }
    return null;
  }

  @Override
  public void finalize()
  {
    if (cPtrPtr != 0)
      deleteNative(cPtrPtr);
  }

  public void reset()
  {
    if (cPtrPtr != 0)
      reset(cPtrPtr);
  }

  // /////////////////////////////////////////////////////////////////////////////
  // Native Functions
  // /////////////////////////////////////////////////////////////////////////////

  private native long createNative(double readoutTime, int lineCount);

  private native Result analyzeLightPulse(long cPtr, long cPtrVisImageSource, boolean doReset);

  private native void reset(long cptr);

  public native static void deleteNative(long cptr);

  static {
    // Loading happens during class initialization, so the library is in place before any native
    // method here can run.
    System.loadLibrary("vislib_jni");
  }
}
