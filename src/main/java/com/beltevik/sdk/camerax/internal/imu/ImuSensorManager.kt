/*
 * Finds which motion sensors the device has, records the chosen type for each kind in shared
 * companion fields, and registers one listener for the relevant ones on a dedicated handler
 * thread. All of this happens at construction. initSensors picks the types and sets the capability
 * flags, then registerListeners reads those types through isRelevantSensor. Events go to the
 * ImuSensorListener wrapping this instance. release undoes the registration and ends the thread,
 * and nothing here sets them up again afterwards.
 */
package com.beltevik.sdk.camerax.internal.imu

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import com.beltevik.sdk.common.LansatorSDK

internal class ImuSensorManager {

    private val sensorListener = ImuSensorListener(this)
    private var sensorManager: SensorManager? = null
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    @JvmField
    var listener: SensorEventCallback? = null

    fun setListener(listener: SensorEventCallback) {
        this.listener = listener
    }

    private var hasRotationSensor = false
    private var hasAccelerometer = false
    private var hasGravity = false
    private var hasMagnetic = false
    private var hasCompass = false

    init {
        sensorManager = LansatorSDK.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        initSensors()
        registerListeners(getSensorHandler())
    }

    fun hasAccelerometer() = hasAccelerometer
    fun hasGravity() = hasGravity
    /**
     * hasCompass is set only when both accelerometer and magnetic sensors were found.
     */
    fun hasCompass() = hasMagnetic && hasCompass

    /**
     * Sensor delivery is stopped before the handler's pending messages are cleared and its thread
     * is quit.
     */
    fun release() {
        sensorManager?.unregisterListener(sensorListener)
        handler?.removeCallbacksAndMessages(null)
        handler = null
        handlerThread?.quit()
        handlerThread?.interrupt()
        handlerThread = null
        listener = null
    }

    private fun registerListeners(handler: Handler) {
        sensorManager?.let { sensorManager ->
            sensorManager.getSensorList(Sensor.TYPE_ALL).forEach { sensor ->
                if (isRelevantSensor(sensor.type)) {
                    // sampling period in microseconds
                    sensorManager.registerListener(sensorListener, sensor,
                        5000, handler)
                }
            }
        }
    }

    private fun isRelevantSensor(type: Int): Boolean {
        // Only register the listeners that are necessary
        return when {
            // The compared types are the static fields filled by initSensors, so this must run
            // after it. A type left at -1 matches no listed sensor.
            type == rotationSensorType -> true
            type == accelerometerType -> true
            type == gravitySensorType -> true
            // The magnetic sensor is registered only when a compass is possible, that is, when an
            // accelerometer was found too.
            type == magneticSensorType && hasCompass -> true
            type == gyroscopeSensorType -> true
            else -> false
        }
    }

    private fun initSensors() {
        if (sensorManager == null) {
            sensorManager = LansatorSDK.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        }
        sensorManager?.let { sensorManager ->
            val allSensors: List<Sensor> = sensorManager.getSensorList(Sensor.TYPE_ALL)
            val defaultTypes = sensorTypes.defaultTypes()
            for (sensor in allSensors) {
                val type = sensor.type
                // findMatch returns the first list entry equal to either the new type or the
                // stored one, so list order sets priority regardless of enumeration order.
                // Example: seeing ROTATION_VECTOR first stores it. Then seeing
                // GAME_ROTATION_VECTOR calls findMatch(GAME, ROTATION), which returns GAME, the
                // earlier entry.
                if (sensorTypes.containsType(type, defaultTypes)) {
                    rotationSensorType =
                        sensorTypes.findMatch(type, rotationSensorType, defaultTypes)
                    hasRotationSensor = true
                }
                if (sensorTypes.containsType(type, ACCELEROMETER_TYPES)) {
                    accelerometerType =
                        sensorTypes.findMatch(type, accelerometerType, ACCELEROMETER_TYPES)
                    hasAccelerometer = true
                }
                if (sensorTypes.containsType(type, GRAVITY_TYPES)) {
                    gravitySensorType = sensorTypes.findMatch(type, gravitySensorType, GRAVITY_TYPES)
                    hasGravity = true
                }
                if (sensorTypes.containsType(type, MAGNETIC_TYPES)) {
                    magneticSensorType = sensorTypes.findMatch(type, magneticSensorType, MAGNETIC_TYPES)
                    hasMagnetic = true
                }
                if (sensorTypes.containsType(type, GYROSCOPE_TYPES)) {
                    gyroscopeSensorType = sensorTypes.findMatch(type, gyroscopeSensorType, GYROSCOPE_TYPES)
                }
            }
            if (hasRotationSensor) {
                noAccelerometer = false
            }
            if (hasAccelerometer && hasMagnetic) {
                hasCompass = true
            }
        }
    }

    /**
     * Reuses the existing thread and handler when both are set. Otherwise it starts a new
     * HandlerThread and builds the handler on its looper.
     */
    private fun getSensorHandler(): Handler {
        var localHandler = handler
        if (handlerThread == null || localHandler == null) {
            val t = HandlerThread("CameraSensorThread")
            t.start()
            localHandler = Handler(t.looper)
            handlerThread = t
            handler = localHandler
        }
        return localHandler
    }

    companion object {
        private val sensorTypes: SensorTypes = SensorTypes()

        /**
         * Companion fields are static, so every instance and any other reader share the last
         * values initSensors picked. A value of -1 means none was found.
         */
        @JvmField var rotationSensorType: Int = -1
        @JvmField var gravitySensorType: Int = -1
        @JvmField var accelerometerType: Int = -1
        @JvmField var magneticSensorType: Int = -1
        @JvmField var gyroscopeSensorType: Int = -1
        @JvmField var noAccelerometer = false

        private val ACCELEROMETER_TYPES = intArrayOf(
            Sensor.TYPE_ACCELEROMETER
        )

        private val GRAVITY_TYPES = intArrayOf(
            Sensor.TYPE_GRAVITY
        )

        private val MAGNETIC_TYPES = intArrayOf(
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED
        )
        private val GYROSCOPE_TYPES = intArrayOf(
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED
        )
    }
}
