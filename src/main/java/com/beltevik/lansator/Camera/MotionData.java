/*
 * A plain mutable holder for one set of motion sensor readings: acceleration, gravity, rotation
 * rate, rotation and magnetic field. Most groups carry millisecond and nanosecond timestamp
 * fields. All fields are public and start at zero, and the arrays and nested objects are created
 * together with the holder.
 */
package com.beltevik.lansator.Camera;

/**
 * A motion data structure holding the motion sensor readings
 */
public class MotionData {

    public double 	packetTimestamp 		= 0.0;
    public double 	updateInterval			= 0.0;

    public Acceleration 		acceleration 			= new Acceleration();
    public long 	accelerationTimestampMS  	= 0L;
    public long 	accelerationTimestampNS  	= 0L;

    public Gravity 				gravity 				= new Gravity();
    public long 		gravityTimestampMS  	= 0L;
    public long 		gravityTimestampNS  	= 0L;

    /**
     * Rotation rate reuses the Acceleration type for its three axis values.
     */
    public Acceleration 		rotation_rate 			= new Acceleration();

    // 4x4 rotation matrix
    public float[]     rotationMatrix          = new float[16];
    public RotationData rotation                = new RotationData();
    public long 		rotationTimestampMS  	= 0L;
    public long 		rotationTimestampNS  	= 0L;

    // The magnetic field
    public float[]		magnetic_field 			= new float[3];
    public long		    magneticTimestampMS     = 0L;
    public long		    magneticTimestampNS  	= 0L;

    static class Acceleration {
        public float x;
        public float y;
        public float z;
    }

    static class Gravity {

        public float x;
        public float y;
        public float z;
    }
}
