/*
 * Base for the sensor providers. The constructor starts a background handler thread and gets the
 * SensorManager from the SDK context. setSamplingRate registers a listener from createListener on
 * that thread, and the listener fills the shared motionState and filteredValues before notifying
 * callback. stop unregisters the listener and resets the rate, so a later setSamplingRate call
 * registers again.
 */
package app.motion.sensor;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import app.render.motion.MotionState;
import app.util2.StringUtil;

import com.beltevik.sdk.common.LansatorSDK;

public abstract class MotionProvider implements MotionSource {

    public Handler handler;
    public HandlerThread handlerThread;
    public SensorManager sensorManager;
    public SensorEventListener sensorListener;
    public app.telemetry.MotionListener callback;
    public float smoothingFactor = 1.0f;
    /**
     * Consecutive near-still samples, counted by MotionSensorListener.handleValues; together with
     * stationary and suspended it decides when the sampling rate changes.
     */
    public int stillCount = 0;
    public boolean stationary = false;
    public boolean suspended = false;
    public final MotionState motionState = new MotionState();
    /**
     * -1 means not registered; stop restores it, so the next setSamplingRate with any other value
     * registers again.
     */
    public int samplingRate = -1;
    // smoothed sensor values, one buffer per provider
    public float[] filteredValues;


    public MotionProvider() {
        this.handlerThread = new HandlerThread("MotionProvider", Process.THREAD_PRIORITY_BACKGROUND);
        // A freshly built thread is not alive yet, so here it is always started and the handler is
        // bound to its looper.
        if (!this.handlerThread.isAlive()) {
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        Context context = LansatorSDK.getContext();
        // Without a context sensorManager stays null, and setSamplingRate and stop then skip all
        // registering and unregistering.
        if (context != null ) {
            this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        }
    }

    @Override
    public void setListener(app.telemetry.MotionListener listener) {
        this.callback = listener;
    }

    public SensorEventListener createListener() {
        return new MotionSensorListener(this);
    }


    public final synchronized void setSamplingRate(int rate) {
        // An unchanged rate returns at once, so repeated calls from the listener do not register
        // again.
        if (this.samplingRate == rate) {
            return;
        }
        this.samplingRate = rate;

        // register a fresh listener before the previous one is removed
        SensorEventListener prevListener = this.sensorListener;
        SensorEventListener listener = createListener();
        this.sensorListener = listener;

        if (this.sensorManager != null) {
            // A negative rate registers nothing but still unregisters the previous listener, which
            // stops delivery.
            if (rate >= 0) {
                this.sensorManager.registerListener(listener,
                        sensorManager.getDefaultSensor(getSensorType()), rate, handler);
            }
            if (prevListener != null) {
                this.sensorManager.unregisterListener(prevListener);
            }
        }
    }

    /**
     * Updates out in place from in, one element at a time; a null out is skipped, and out must be
     * at least as long as in.
     */
    public void smooth(float[] in, float[] out) {
        if (out == null) {
            return;
        }
        for (int i = 0; i < in.length; ++i) {
            out[i] = StringUtil.scaleOffset(in[i], out[i], smoothingFactor, out[i]);
        }
    }

    @Override
    public synchronized void stop() {
        if (this.sensorManager != null && this.sensorListener != null) {
            this.sensorManager.unregisterListener(sensorListener);
            this.sensorListener = null;
        }
        this.callback = null;
        this.samplingRate = -1;
    }
}
