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
     * Stop the provider.
     */
    void stop();

}
