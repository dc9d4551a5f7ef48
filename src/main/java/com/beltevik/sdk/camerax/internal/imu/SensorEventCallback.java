package com.beltevik.sdk.camerax.internal.imu;

import beltevik.vislib.SensorEvent;

/**
 * Receives IMU readings already converted to vislib events; the timestamp is passed separately and
 * also stored on the event.
 */
public interface SensorEventCallback {

    /**
     * Called when the sensor produces an event.
     *
     * @param timeStampNs Event's timestamp (in nanoseconds).
     * @param sensorEvent Event that took place.
     */
    void onSensorEvent(long timeStampNs, SensorEvent sensorEvent);
}
