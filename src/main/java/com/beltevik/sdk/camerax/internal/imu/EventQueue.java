/*
 * Contract for exposing a stack of vislib sensor events to callers.
 */
package com.beltevik.sdk.camerax.internal.imu;

import beltevik.vislib.SensorEvent;

import java.util.Stack;

public interface EventQueue {

    Stack<SensorEvent> getEventQueue();
}
