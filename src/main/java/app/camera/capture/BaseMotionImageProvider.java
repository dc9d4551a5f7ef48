package app.camera.capture;

import app.render.orientation.OrientationTracker;
import app.util.AppUtils;

/**
 * The base class for managing the image motion.
 */
public abstract class BaseMotionImageProvider extends OrientationTracker {

    private static final String TAG = "BaseMotionImageProvider";

    // The object used to keep the motion tracking manager reference. It is created by the
    // constructor and is <code>null</code> after it has been closed.
    public SensorMonitor motionManager;

    // The motion tracking  callback.
    public SensorMonitor.SensorCallback motionListener;

    /**
     * If close() throws, the reference is kept and the failure only logged, so a later call tries
     * again.
     */
    public void closeMotionManager() {
        try {
            if (motionManager != null) {
                motionManager.close();
                motionManager = null;
            }

        } catch (Exception e) {
            AppUtils.logWarning(TAG, "MotionManager close exception: " + e.getMessage());
        }
    }

    /**
     * A manager is created, and given motionListener, only when none exists; after
     * closeMotionManager this builds a fresh one.
     */
    public final void ensureMotionManager() {
        if (motionManager == null) {
            motionManager = new SensorMonitor();
            motionManager.setCallback(motionListener);
        }
    }

    public BaseMotionImageProvider() {
        ensureMotionManager();
    }

    public void release() {

        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        // A failing pipeline shutdown is only logged, so the motion manager below is still closed.
        try {
            if (pipelineState != null) {
                pipelineState.shutdown();

                pipelineState = null;
            }

        } catch (Exception e) {
            AppUtils.logWarning(TAG, "AREngineManager close exception: " + e.getMessage());
        }

        closeMotionManager();
        motionListener = null;
    }
}
