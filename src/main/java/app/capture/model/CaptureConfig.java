/*
 * Mutable holder for one capture setup: the sensor index, target profile, image size, quality,
 * exposure and ISO range. The constructor sets every field, and all fields stay public and
 * writable afterwards.
 */
package app.capture.model;

import android.util.Range;

import app.camera2.TargetResolution;
import app.lansator.core.ImageSize;

public class CaptureConfig {
    public int sensorIndex;
    public TargetResolution profile;
    public ImageSize resolution;
    public int quality;
    /**
     * Boxed, unlike quality, so it may hold null.
     */
    public Integer exposure;
    public Range<Integer> isoRange;

    public CaptureConfig(int sensorIndex, TargetResolution profile, ImageSize resolution, int quality, Integer exposure, Range<Integer> isoRange) {
        this.sensorIndex = sensorIndex;
        this.profile = profile;
        this.resolution = resolution;
        this.quality = quality;
        this.exposure = exposure;
        this.isoRange = isoRange;
    }
}
