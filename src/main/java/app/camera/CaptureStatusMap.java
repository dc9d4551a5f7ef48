package app.camera;

import com.beltevik.sdk.camerax.model.CaptureEvent;

// Ordinal lookup table for switches over the capture status.
public final class CaptureStatusMap {
  /**
   * Sized to every status so any ordinal is a valid index; statuses not listed below read as 0.
   */
  public static final int[] $EnumSwitchMapping$0 = new int[CaptureEvent.CaptureStatus.values().length];

  static {
    $EnumSwitchMapping$0[CaptureEvent.CaptureStatus.CAPTURE_COMPLETED.ordinal()] = 1;
    $EnumSwitchMapping$0[CaptureEvent.CaptureStatus.CAPTURE_FAILED.ordinal()] = 2;
  }
}
