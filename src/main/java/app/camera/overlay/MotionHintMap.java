/*
 * Holds two tables. The first numbers three motion hints 1 to 3; the second numbers four capture
 * statuses 1 to 4. Unset ordinals stay 0. Its status numbering differs from CaptureStatusMap2:
 * COMPLETED is 3 here and 4 there.
 */
package app.camera.overlay;

import com.beltevik.sdk.camerax.model.CaptureEvent;
import com.beltevik.sdk.camerax.model.MotionHints;

// Ordinal lookup tables for switches over motion hints and the capture status.
public final class MotionHintMap {
    public static final int[] $EnumSwitchMapping$0 = new int[MotionHints.Hint.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[MotionHints.Hint.MOVING_BACKWARDS.ordinal()] = 1;
        $EnumSwitchMapping$0[MotionHints.Hint.MOVING_TOO_FAST.ordinal()] = 2;
        $EnumSwitchMapping$0[MotionHints.Hint.MOVING_CORRECTLY.ordinal()] = 3;
        // Created inside the static block after the first table is filled; being final, it is
        // assigned exactly once here.
        $EnumSwitchMapping$1 = new int[CaptureEvent.CaptureStatus.values().length];
        $EnumSwitchMapping$1[CaptureEvent.CaptureStatus.CAPTURE_IN_PROGRESS.ordinal()] = 1;
        $EnumSwitchMapping$1[CaptureEvent.CaptureStatus.CAPTURE_STOPPED.ordinal()] = 2;
        $EnumSwitchMapping$1[CaptureEvent.CaptureStatus.CAPTURE_COMPLETED.ordinal()] = 3;
        $EnumSwitchMapping$1[CaptureEvent.CaptureStatus.CAPTURE_FAILED.ordinal()] = 4;
    }
}
