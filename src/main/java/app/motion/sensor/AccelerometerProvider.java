package app.motion.sensor;

import android.hardware.Sensor;

/**
 * Lazily created singleton for accelerometer data. The constructor is public, so other instances
 * can still be built, each with its own filtered array.
 */
public class AccelerometerProvider extends MotionProvider {

    public static AccelerometerProvider instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AccelerometerProvider getInstance() {
        if (instance == null) {
            instance = new AccelerometerProvider();
        }
        return instance;
    }

    public AccelerometerProvider() {
        super();
        // motion state mode for accelerometer data
        this.motionState.mode = 2;
        // The accelerometer reports three axis values, so this provider's smoothing buffer is sized 3.
        filteredValues = new float[3];
    }


    @Override
    public int getSensorType() {
        return Sensor.TYPE_ACCELEROMETER;
    }
}
