package app.motion.sensor;

import android.hardware.SensorEvent;

/**
 * Gyroscope listener that also records the time between frames in motionState.duration.
 */
public class GyroscopeListener extends MotionSensorListener {

    public final GyroscopeProvider provider2;

    public GyroscopeListener(GyroscopeProvider provider) {
        super(provider);
        this.provider2 = provider;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (!shouldProcess(event)) {
            // During warm-up the timestamp is cleared, so the first smoothed event only records a
            // timestamp. Frames therefore start at event 22.
            provider2.lastTimestamp = 0;
            return;
        }

        long lastTimestamp = provider2.lastTimestamp;
        long timestamp = event.timestamp;
        // first time, do not handle it, instead set the timestamp
        if (lastTimestamp == 0) {
            provider2.lastTimestamp = timestamp;
            return;
        }

        // duration since the previous event in seconds
        provider2.motionState.timestampNanos = timestamp;
        // Sensor timestamps are in nanoseconds. For example, 15,000,000 ns apart gives a duration
        // of 0.015 s.
        provider2.motionState.duration = ((double) timestamp - lastTimestamp) / 1000000000;
        provider2.lastTimestamp = timestamp;

        if (firstEvent) {
            provider.motionState.isActive = true;
            firstEvent = false;
        }

        // This passes the provider's smoothed array rather than the raw event values.
        handleValues(provider2.filteredValues);
    }
}
