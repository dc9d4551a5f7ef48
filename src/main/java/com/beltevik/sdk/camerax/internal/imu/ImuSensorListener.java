/*
 * Converts Android sensor callbacks into vislib SensorEvent objects and forwards them to the
 * callback held by an ImuSensorManager. onSensorChanged reads the manager's listener field on each
 * event, so events are dropped until a listener is set. It matches the Android sensor type against
 * the manager's static type constants, copies the values into a new event, and passes the Android
 * timestamp both as the call argument and on the event. Accuracy changes are ignored.
 */
package com.beltevik.sdk.camerax.internal.imu;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public final class ImuSensorListener implements SensorEventListener {

    public final ImuSensorManager sensorHub;

    public ImuSensorListener(final ImuSensorManager sensorHub) {
        this.sensorHub = sensorHub;
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Read once into a local so the null check and the final call use the same listener.
        final SensorEventCallback listener = sensorHub.listener;
        if (null == listener) return;

        final int type = event.sensor.getType();
        final beltevik.vislib.SensorEvent sensorEvent;
        beltevik.vislib.SensorEvent.Type sensorEventType = null;

        if (type == ImuSensorManager.accelerometerType) {
            sensorEvent = new beltevik.vislib.SensorEvent();
            sensorEvent.data = new double[] {
                    event.values[0],
                    event.values[1],
                    event.values[2]
            };
            sensorEventType = beltevik.vislib.SensorEvent.Type.USER_ACCELERATION;
        } else if (type == ImuSensorManager.magneticSensorType && sensorHub.hasCompass()) {
            sensorEvent = new beltevik.vislib.SensorEvent();
            sensorEvent.data = new double[] {
                    event.values[0],
                    event.values[1],
                    event.values[2]
            };
            sensorEventType = beltevik.vislib.SensorEvent.Type.MAGNETIC_FIELD;
        } else if (type == ImuSensorManager.gyroscopeSensorType) {
            sensorEvent = new beltevik.vislib.SensorEvent();
            sensorEvent.data = new double[] {
                    event.values[0],
                    event.values[1],
                    event.values[2]
            };
            sensorEventType = beltevik.vislib.SensorEvent.Type.ROTATION_RATE;
        } else if (type == ImuSensorManager.gravitySensorType) {
            // Gravity components are negated, so Android's (0, 0, 9.81) for a device lying flat
            // face up becomes (0, 0, -9.81).
            sensorEvent = new beltevik.vislib.SensorEvent();
            sensorEvent.data = new double[] {
                    -event.values[0],
                    -event.values[1],
                    -event.values[2]
            };
            sensorEventType = beltevik.vislib.SensorEvent.Type.GRAVITY;
        } else if (type == ImuSensorManager.rotationSensorType && !ImuSensorManager.noAccelerometer) {
            sensorEvent = new beltevik.vislib.SensorEvent();
            sensorEvent.data = new double[] {
                    event.values[0],
                    event.values[1],
                    event.values[2],
                    event.values[3]
            };
            sensorEventType = beltevik.vislib.SensorEvent.Type.ATTITUDE;
        } else {
            // Any other sensor type produces no event and no callback.
            return;
        }

        sensorEvent.type = sensorEventType;
        sensorEvent.timestamp = event.timestamp;
        listener.onSensorEvent(event.timestamp, sensorEvent);
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) { }
}
