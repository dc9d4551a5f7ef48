package beltevik.vislib;

import proguard.KeepNative;

/**
 * Whether the camera moved around the object (convex) or turned in place (concave).
 */
@KeepNative
public enum Convexity {
  CONVEX,
  CONCAVE
}
