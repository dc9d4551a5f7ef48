package app.motion.sensor;

import android.hardware.Sensor;

public class GameRotationProvider extends MotionProvider {

    public static GameRotationProvider instance;

    public static synchronized GameRotationProvider getInstance() {
        if (instance == null) {
            instance = new GameRotationProvider();
        }
        return instance;
    }

    public GameRotationProvider() {
        super();
        // motion state mode for game rotation vector data
        this.motionState.mode = 3;
        // The smoothing buffer holds four values for this sensor.
        filteredValues = new float[4];
    }
    

    @Override
    public int getSensorType() {
        return Sensor.TYPE_GAME_ROTATION_VECTOR;
    }
}
