package app.motion.sensor;

/**
 * Common contract of the motion providers.
 */
public interface MotionSource {

    /**
     * Provider type.
     * @return Sensor type
     */
    int getSensorType();

    /**
     * Sets the listener told of each motion sample.
     */
    void setListener(app.telemetry.MotionListener listener);

    /**
     * Stop the provider.
     */
    void stop();

}
