package beltevik.vislib;

import proguard.KeepNative;

/**
 * Information about the user-generated motion
 */
@KeepNative
public class MotionInformation {
  /**
   * The mean of the frame-to-frame motion.
   */
  public float motionMean;

  /**
   * The maximum frame-to-frame motion.
   */
  public float motionMax;

  /**
   * The minimum frame-to-frame motion.
   */
  public float motionMin;
}
