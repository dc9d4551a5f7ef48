package beltevik.vislib;

import proguard.KeepNative;

/**
 * Java side of a native image transform; cMemOwn tells whether this instance owns it.
 */
@KeepNative
public class CVTransform {
  public transient long cPtr;
  public transient boolean cMemOwn;

  public CVTransform(long cPtr, boolean cMemoryOwn) {
    this.cPtr = cPtr;
    cMemOwn = cMemoryOwn;
  }
}
