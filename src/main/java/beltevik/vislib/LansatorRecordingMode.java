package beltevik.vislib;

import proguard.KeepNative;

/**
 * The capture mode (e.g. Lansator, Panorama etc.)
 */
@KeepNative
public enum LansatorRecordingMode {
  /**
   * The constructor sends these constants as ordinals, so add new ones only at the end.
   */
  MANUAL,
  OBJECT,
  PANORAMA,
  PORTRAIT,
  CAR,
  TURNTABLE,
  TABLETOP,
  STAB3D
}
