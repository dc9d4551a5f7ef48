package beltevik.vislib;

import proguard.KeepNative;

/**
 * A width and height in pixels, as vislib gives them (filled in by the native side).
 */
@KeepNative
public class LansatorSize {
  public float width;
  public float height;
}
