/*
 * Converts Android sensor events into the vision library's SensorEvent and hands them, with the
 * event timestamp, to the callback held by its SensorMonitor. The sensor type is compared against
 * the monitor's configured types in a fixed order, and the first match decides the event type.
 * Unmatched sensors, and ones disabled by the monitor's flags, produce nothing.
 */
package app.camera.capture;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class SensorListener implements SensorEventListener {

    public final SensorMonitor manager;

    public SensorListener(SensorMonitor manager) {
        this.manager = manager;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (manager.callback == null) {
            return;
        }
        if (manager.debugLogging ) {
            final String message = "sensor event received from sensor " + event.sensor.getName();
        }
        beltevik.vislib.SensorEvent ours = null;
        final int type = event.sensor.getType();

        if (type == manager.accelerometerType) {

            ours = new beltevik.vislib.SensorEvent();
            ours.data = new double[] {
                    event.values[0],
                    event.values[1],
                    event.values[2]
            };
            ours.type = beltevik.vislib.SensorEvent.Type.USER_ACCELERATION;

        } else if (type == manager.magnetometerType && manager.useAccelMagnetometer) {
            ours = new beltevik.vislib.SensorEvent();
            ours.data = new double[] {
                    event.values[0],
                    event.values[1],
                    event.values[2]
            };
            ours.type = beltevik.vislib.SensorEvent.Type.MAGNETIC_FIELD;

        } else if (type == manager.gyroscopeType) {
            ours = new beltevik.vislib.SensorEvent();
            ours.data = new double[] {
                    event.values[0],
                    event.values[1],
                    event.values[2]
            };
            ours.type = beltevik.vislib.SensorEvent.Type.ROTATION_RATE;

        } else if (type == manager.gravitySensorType) {
            ours = new beltevik.vislib.SensorEvent();
            // Gravity is negated component by component, so a reading of (0, 9.8, 0) is passed on
            // as (0, -9.8, 0).
            final float coeff = -1.f;
            ours.data = new double[] {
                    coeff * event.values[0],
                    coeff * event.values[1],
                    coeff * event.values[2]
            };
            ours.type = beltevik.vislib.SensorEvent.Type.GRAVITY;

        } else if (type == manager.rotationSensorType && !manager.ignoreGyroscope) {
            ours = new beltevik.vislib.SensorEvent();
            ours.data = new double[] {
                    event.values[0],
                    event.values[1],
                    event.values[2],
                    event.values[3]
            };
            ours.type = beltevik.vislib.SensorEvent.Type.ATTITUDE;
        }

        // The callback is read into a local and checked again; an event is delivered only when
        // both a converted event and a callback exist.
        final SensorMonitor.SensorCallback obs = manager.callback;
        if (ours != null && obs != null) {
            obs.onSensorEvent(event.timestamp, ours);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

}
