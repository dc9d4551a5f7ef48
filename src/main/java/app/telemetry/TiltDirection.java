package app.telemetry;

/**
 * enum for tilt direction.
 */
public enum TiltDirection
{
    /**
     * UNDECIDED until the first tilt. After that it holds the last detected direction.
     */
    TILT_DIRECTION_UNDECIDED,
    TILT_DIRECTION_FORWARD,
    TILT_DIRECTION_BACKWARD
}
