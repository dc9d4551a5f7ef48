package app.lansator.control;

/**
 * Contract for turning accelerometer or gyroscope readings and swipe distances into a location
 * value, configured through init with bounds, loop ratio, frame count, starting frame, seekability
 * and sensitivity.
 */
public interface MotionModel {

    public void init(double left, double right, double loopRatio, int maxFrame, int initFrame, boolean motionSeekable, float sensitivity);

    public void setLoopClosed(boolean b);
    public void setSwipeMultiplier(double multiplier);
    public double getLocationFromAcceleration(double xOrient, double yOrient, double zOrient, int rotationMode);
    public double getLocationFromRotation(double deltaT, double gyroAngleDelta, double currentFrame, double angularRate, int gyroThreshold);
    public double getLocationFromSwipe(double currentPosition, double distanceX);
}
