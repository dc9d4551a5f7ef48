package app.telemetry;

import app.render.motion.MotionState;

/**
 * Basic callback interface for sensor events
 */
public interface MotionListener
{
    /**
     * Called for each sensor update, through MotionSensorManager's dispatcher.
     */
    void onFrame(MotionState motionState);
}
