package beltevik.vislib;

import proguard.KeepNative;

/**
 * Java side of vislib's frame blender, which tweens between the frames of a lansator.
 */
@KeepNative
public class FrameBlender {
  public transient long cPtr;
  public transient boolean cMemOwn;

  public FrameBlender(long cPtr, boolean cMemoryOwn) {
    this.cPtr = cPtr;
    cMemOwn = cMemoryOwn;
  }

  public static long getCPtr(FrameBlender obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }
}
