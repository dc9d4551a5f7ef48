/*
 * Supplies gyroscope rotation-rate samples through a shared, lazily created instance. Its
 * GyroscopeListener reads and updates lastTimestamp to work out the interval between events.
 */
package app.motion.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;

public class GyroscopeProvider extends MotionProvider {

    public static GyroscopeProvider instance;
    /**
     * Nanosecond timestamp of the last accepted event; zero means the next event only records its
     * time.
     */
    public long lastTimestamp;

    public static synchronized GyroscopeProvider getInstance() {
        if (instance == null) {
            instance = new GyroscopeProvider();
        }
        return instance;
    }

    public GyroscopeProvider() {
        super();
        this.lastTimestamp = 0;
        // motion state mode for rotation rate data
        this.motionState.mode = 1;
        this.filteredValues = new float[3];
    }

    @Override
    public int getSensorType() {
        return Sensor.TYPE_GYROSCOPE;
    }

    @Override
    public SensorEventListener createListener() {
        return new GyroscopeListener(this);
    }

    @Override
    public void stop() {
        super.stop();
        // Cleared so that after a restart no interval is measured from an event before the stop.
        lastTimestamp = 0;
    }
}
