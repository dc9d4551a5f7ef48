package app.motion.sensor;

import android.hardware.SensorEvent;

/**
 * Gyroscope listener that also records the time between frames in motionState.duration.
 */
public class GyroscopeListener extends MotionSensorListener {

    public final GyroscopeProvider gyroscopeProvider;

    public GyroscopeListener(GyroscopeProvider provider) {
        super(provider);
        this.gyroscopeProvider = provider;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (!shouldProcess(event)) {
            // During warm-up the timestamp is cleared, so the first smoothed event only records a
            // timestamp. Frames therefore start at event 22.
            gyroscopeProvider.lastTimestamp = 0;
            return;
        }

        long lastTimestamp = gyroscopeProvider.lastTimestamp;
        long timestamp = event.timestamp;
        // first time, do not handle it, instead set the timestamp
        if (lastTimestamp == 0) {
            gyroscopeProvider.lastTimestamp = timestamp;
            return;
        }

        // duration since the previous event in seconds
        gyroscopeProvider.motionState.timestampNanos = timestamp;
        // Sensor timestamps are in nanoseconds. For example, 15,000,000 ns apart gives a duration
        // of 0.015 s.
        gyroscopeProvider.motionState.duration = ((double) timestamp - lastTimestamp) / 1000000000;
        gyroscopeProvider.lastTimestamp = timestamp;

        if (firstEvent) {
            provider.motionState.isActive = true;
            firstEvent = false;
        }

        // This passes the provider's smoothed array rather than the raw event values.
        handleValues(gyroscopeProvider.filteredValues);
    }
}
