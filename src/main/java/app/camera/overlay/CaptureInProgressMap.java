package app.camera.overlay;

import com.beltevik.sdk.camerax.model.CaptureEvent;

// Ordinal lookup table for switches over the capture status.
public final class CaptureInProgressMap {
  /**
   * Only IN_PROGRESS maps to 1; every other status reads as 0.
   */
  public static final int[] $EnumSwitchMapping$0 = new int[CaptureEvent.CaptureStatus.values().length];

  static {
    $EnumSwitchMapping$0[CaptureEvent.CaptureStatus.CAPTURE_IN_PROGRESS.ordinal()] = 1;
  }
}
