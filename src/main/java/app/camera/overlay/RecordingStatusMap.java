/*
 * Numbers three capture statuses 1 to 3. CAPTURE_COMPLETED and any other status keep 0, so they
 * match none of the numbered cases.
 */
package app.camera.overlay;

import com.beltevik.sdk.camerax.model.CaptureEvent;

// Ordinal lookup table for switches over the capture status.
public final class RecordingStatusMap {
    public static final int[] $EnumSwitchMapping$0 = new int[CaptureEvent.CaptureStatus.values().length];

    static {
        $EnumSwitchMapping$0[CaptureEvent.CaptureStatus.CAPTURE_IN_PROGRESS.ordinal()] = 1;
        $EnumSwitchMapping$0[CaptureEvent.CaptureStatus.CAPTURE_STOPPED.ordinal()] = 2;
        $EnumSwitchMapping$0[CaptureEvent.CaptureStatus.CAPTURE_FAILED.ordinal()] = 3;
    }
}
