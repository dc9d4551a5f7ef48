/*
 * Picks one motion sensor source and sends its frames to any number of listeners through a single
 * dispatcher. addListener attaches the dispatcher when the list holds exactly one entry, and
 * removeListener stops the source once the list is empty. A lazily created shared instance comes
 * from getInstance.
 */
package app.telemetry;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.motion.sensor.AccelerometerProvider;
import app.motion.sensor.GameRotationProvider;
import app.motion.sensor.GyroscopeProvider;
import app.motion.sensor.MotionProvider;
import app.motion.sensor.MotionSource;
import app.render.motion.MotionState;

import com.beltevik.sdk.common.LansatorSDK;

import java.util.concurrent.CopyOnWriteArrayList;

public class MotionSensorManager
{
    public MotionSource sensorSource;

    /**
     * Copy-on-write lets dispatcher iterate while other threads add or remove listeners, without
     * taking a lock.
     */
    public CopyOnWriteArrayList<MotionListener> listeners = new
            CopyOnWriteArrayList<MotionListener>();

    /**
     * Only this one dispatcher is handed to the source, so new listeners need no extra wiring with
     * the source.
     */
    public MotionListener dispatcher = new MotionListener()
    {
        @Override
        public void onFrame(MotionState state)
        {
            for (final MotionListener listener : listeners)
            {
                listener.onFrame(state);
            }
        }
    };

    /**
     * The source is picked once. If LansatorSDK.getNativeVersion() is nonzero and NativeDisplayMap can be loaded,
     * sensor type 15 is tried first. Otherwise the gyroscope is used, then the accelerometer as
     * the last choice.
     */
    public MotionSensorManager()
    {
        MotionSource sensor;

        boolean dmSdk = false;
        if (LansatorSDK.getNativeVersion() != 0)
        {
            try
            {
                Class.forName("com.beltevik.sdk.viewer.view.NativeDisplayMap");
                dmSdk = true;
            } catch (ClassNotFoundException ignore)
            {

            }
        }
        if (dmSdk)
        {
            //Check for game rotation vector
            SensorManager sensorManager = (SensorManager) LansatorSDK.getContext().getSystemService(Context.SENSOR_SERVICE);
            boolean hasGameRotationVector = false;
            if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null)
            {
                hasGameRotationVector = true;
            }

            if (hasGameRotationVector)
            {
                sensor = GameRotationProvider.getInstance();
            } else
            {

                boolean hasGyro = false;
                sensorManager = (SensorManager) LansatorSDK.getContext().getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null)
                {
                    hasGyro = true;
                }

                if (hasGyro)
                {
                    sensor = GyroscopeProvider.getInstance();
                } else
                {
                    sensor = AccelerometerProvider.getInstance();
                }
            }
        } else
        {
            boolean hasGyro = false;
            SensorManager sensorManager = (SensorManager) LansatorSDK.getContext().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null)
            {
                hasGyro = true;
            }

            if (hasGyro)
            {
                sensor = GyroscopeProvider.getInstance();
            } else
            {
                sensor = AccelerometerProvider.getInstance();
            }
        }
        // With a null manager the provider keeps its own. The listener list is still empty at this
        // point, so nothing gets attached here.
        setSensorSource(sensor, null);
    }

    public final void setSensorSource(MotionSource provider, SensorManager sensorManager)
    {
        // The old source is stopped before it is replaced, so two sources never run at once.
        if (sensorSource != null)
        {
            sensorSource.stop();
        }
        sensorSource = provider;
        if (sensorManager != null)
        {
            ((MotionProvider) sensorSource).sensorManager = sensorManager;
        }
        // addListener(null) adds nothing. It attaches the dispatcher to the new source only when
        // the list size is exactly 1.
        addListener(null);
    }

    /**
     * The flag is stored in suspended, and a call that repeats the stored value does nothing.
     * Enabling passes 200000, unless stationary is already set. Disabling clears stationary and
     * passes 15000.
     */
    public void setFastSampling(boolean enabled)
    {
        final MotionProvider motionProvider = (MotionProvider) sensorSource;
        if (enabled != motionProvider.suspended)
        {
            motionProvider.suspended = enabled;
            if (enabled)
            {
                if (motionProvider.stationary)
                {
                    return;
                }
                motionProvider.stationary = true;
                motionProvider.setSamplingRate(200000);
                return;
            }
            motionProvider.stationary = false;
            motionProvider.setSamplingRate(15000);
        }
    }

    public static volatile MotionSensorManager instance;

    /**
     * Double-checked locking: volatile makes sure a thread that sees a non-null instance also sees
     * it fully built. The lock is taken only while instance is still null.
     */
    public static MotionSensorManager getInstance()
    {
        if (instance == null)
        {
            synchronized (MotionSensorManager.class)
            {
                if (instance == null)
                {
                    instance = new MotionSensorManager();
                }
            }
        }
        return instance;
    }

    /**
     * This reports the type of the current source, read under the same lock that addListener and
     * removeListener use.
     */
    public synchronized int getStatus()
    {
        return sensorSource.getSensorType();
    }

    public synchronized void addListener(final MotionListener callback)
    {
        if (callback != null)
        {
            if (!listeners.contains(callback))
            {
                listeners.add(callback);
            }
        }
        // A size of exactly 1 means the first listener has just arrived, or setSensorSource has
        // run again. The dispatcher attached then serves every later listener.
        if (listeners.size() == 1)
        {
            sensorSource.setListener(dispatcher);
            MotionProvider motionProvider = (MotionProvider) sensorSource;
            // only adjust the rate once the sensor thread is running
            if (dispatcher != null && motionProvider.handlerThread.isAlive())
            {
                motionProvider.setSamplingRate(15000);
            }
        }
    }

    public synchronized void removeListener(final MotionListener callback)
    {
        if (callback != null)
        {
            listeners.remove(callback);
        }
        // The source stops once the last listener leaves. Adding a listener again brings the size
        // back to 1, which runs the attach step again.
        if (listeners.isEmpty())
        {
            sensorSource.stop();
        }
    }
}
