package beltevik.vislib;

import proguard.KeepNative;

/**
 * The kind of data a lansator container holds. vislib reports it by its native value, the ordinal.
 */
@KeepNative
public enum LansatorContainerType {
  RECORDED,
  PROCESSED,
  SEQ_STABILIZED,
  SWIPE2D;

  public static LansatorContainerType swigToEnum(int value) {
    if (value >= 0 && value < values().length) {
      return values()[value];
    }
    throw new IllegalArgumentException("No enum " + LansatorContainerType.class + " with value " + value);
  }
}
