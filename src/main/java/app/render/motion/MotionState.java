/*
 * Mutable holder of a 3-float position, nanosecond timestamp, duration, active flag and mode.
 */
package app.render.motion;

public class MotionState {
    public float[] position = new float[3];
    public long timestampNanos = 0;
    public double duration = 0.0d;
    public boolean isActive = false;
    public int mode = 1;
}
