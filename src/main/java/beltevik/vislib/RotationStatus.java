package beltevik.vislib;

import proguard.KeepNative;

/**
 * How far the device has turned during a recording, as ProcessIMUResult reports it.
 */
@KeepNative
public class RotationStatus {
  /** Degrees turned so far, out of 360. */
  public double progress;
}
