package com.beltevik.sdk.camerax.internal.imu;

import beltevik.vislib.SensorEvent;

import java.util.Stack;

/** Hands out the sensor events gathered since the last call. */
public interface SensorEventQueueProvider {
    Stack<SensorEvent> getEventQueue();
}
