package beltevik.vislib;

import proguard.KeepNative;

/**
 * What the recorder notes about one camera frame.
 */
@KeepNative
public class LansatorFrameInformation {
  public double timestamp_in_seconds;
  public double brightness_value;
  public double iso_value;
  public double exposure_value;
}
