package beltevik.vislib;

import proguard.KeepNative;

/**
 * The motion condition the user should adapt to. e.g. to move faster/slower or backwards
 */
@KeepNative
public enum MotionConditionHint {
  /**
   * Reported for each processed frame through ProcessFrameResult.motion_condition_hint.
   */
  MOVING_BACKWARDS,
  MOVING_TOO_FAST,
  MOVING_CORRECTLY
}
