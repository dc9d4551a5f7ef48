/*
 * Gives case numbers 1 to 4 to four capture statuses; any other status keeps the array's default
 * of 0.
 */
package app.camera.overlay;

import com.beltevik.sdk.camerax.model.CaptureEvent;

// Ordinal lookup table for switches over the capture status.
public final class CaptureStatusMap2 {
  /**
   * Sized by values().length, so every status ordinal is a valid index.
   */
  public static final int[] $EnumSwitchMapping$0 = new int[CaptureEvent.CaptureStatus.values().length];

  static {
    $EnumSwitchMapping$0[CaptureEvent.CaptureStatus.CAPTURE_IN_PROGRESS.ordinal()] = 1;
    $EnumSwitchMapping$0[CaptureEvent.CaptureStatus.CAPTURE_STOPPED.ordinal()] = 2;
    $EnumSwitchMapping$0[CaptureEvent.CaptureStatus.CAPTURE_FAILED.ordinal()] = 3;
    $EnumSwitchMapping$0[CaptureEvent.CaptureStatus.CAPTURE_COMPLETED.ordinal()] = 4;
  }
}
