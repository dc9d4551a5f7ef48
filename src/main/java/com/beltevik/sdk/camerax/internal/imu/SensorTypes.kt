package com.beltevik.sdk.camerax.internal.imu

import android.hardware.Sensor

internal class SensorTypes {

    /** Find a match between two sensor types and a list of possible matches.
     * This is used to create a 'wildcard' between matches, for example both the
     * [Sensor.TYPE_MAGNETIC_FIELD] and [Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED] types need to be
     * queried.  */
    fun findMatch(firstType: Int, secondType: Int, matches: IntArray): Int {
        for (matchType in matches) {
            if (firstType == matchType || secondType == matchType) {
                return matchType
            }
        }
        return -1
    }

    fun containsType(checkType: Int, types: IntArray): Boolean {
        for (t in types) {
            if (checkType == t) {
                return true
            }
        }
        return false
    }

    fun defaultTypes() = fallbackTypes()

    /**
     * The order is the preference: game rotation vector, then rotation vector, then geomagnetic
     * rotation vector.
     */
    fun fallbackTypes() = intArrayOf(
        Sensor.TYPE_GAME_ROTATION_VECTOR,
        Sensor.TYPE_ROTATION_VECTOR,
        Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR
    )

}
