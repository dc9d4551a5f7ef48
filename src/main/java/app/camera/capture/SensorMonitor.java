/*
 * Picks one sensor type per category (rotation vector, accelerometer, gravity, magnetometer,
 * gyroscope) from the device's sensor list. It then registers a single SensorListener for those
 * sensors at the fastest rate on a dedicated handler thread. The constructor does all the work: it
 * scans the sensors, stores the chosen types in static fields, starts the thread and registers the
 * listener. close undoes the registration and stops the thread. The magnetometer is registered
 * only when an accelerometer is also present.
 */
package app.camera.capture;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import app.util2.StringUtil;

import com.beltevik.sdk.common.LansatorSDK;

import beltevik.vislib.SensorEvent;

import java.util.List;

public class SensorMonitor {


  public interface SensorCallback {

    void onSensorEvent(long timestamp, SensorEvent sensorEvent);
  }

  /**
   * These chosen types are static, so all instances share them, and a new instance starts its
   * search from the types an earlier one chose; -1 means none has been found yet.
   */
  public static int rotationSensorType = -1;
  public static int gravitySensorType = -1;
  public static int accelerometerType = -1;
  public static int magnetometerType = -1;
  public static int gyroscopeType = -1;
  public static boolean ignoreGyroscope = false;

  /**
   * In each of these lists, and in the rotation list built in the constructor, earlier entries are
   * preferred by findMatchingType.
   */
  public static final int[] accelerometerTypes = new int[] {
    Sensor.TYPE_ACCELEROMETER
  };

  public static final int[] gravityTypes = new int[] {
    Sensor.TYPE_GRAVITY
  };

  public static final int[] magnetometerTypes = new int[]{
    Sensor.TYPE_MAGNETIC_FIELD,
    Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED
  };

  public static final int[] gyroscopeTypes = new int[]{Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GYROSCOPE_UNCALIBRATED};


  public boolean debugLogging = false;

  public boolean mHasRotation = false;
  public boolean mHasAccelerometer = false;
  public boolean mHasGravity = false;
  public boolean mHasMagnetometer = false;
  public boolean mHasGyroscope = false;
  public boolean useAccelMagnetometer = false;

  /**
   * One listener serves every registered sensor, which lets close unregister it from all of them
   * in a single call.
   */
  public final SensorEventListener sensorListener = new SensorListener(this);
  public SensorManager sensorManager =
    (SensorManager) LansatorSDK.getContext().getSystemService(Context.SENSOR_SERVICE);


  public HandlerThread sensorThread;

  public Handler sensorHandler;
  public SensorCallback callback;

  public SensorMonitor() {

    if (this.sensorManager == null) {
      this.sensorManager = (SensorManager) LansatorSDK.getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    List<Sensor> sensorList = this.sensorManager.getSensorList(Sensor.TYPE_ALL);

    int[] rotationTypes = new int[] {
      Sensor.TYPE_GAME_ROTATION_VECTOR,
      Sensor.TYPE_ROTATION_VECTOR,
      Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR
    };

    // Each sensor whose type is in a category updates that category's chosen type and marks the
    // category present.
    for (Sensor sensor : sensorList) {
      int type = sensor.getType();
      if (containsType(type, rotationTypes)) {
        rotationSensorType = findMatchingType(type, rotationSensorType, rotationTypes);
        mHasRotation = true;
      }
      if (containsType(type, accelerometerTypes)) {
        accelerometerType = findMatchingType(type, accelerometerType, accelerometerTypes);
        mHasAccelerometer = true;
      }
      if (containsType(type, gravityTypes)) {
        gravitySensorType = findMatchingType(type, gravitySensorType, gravityTypes);
        mHasGravity = true;
      }
      if (containsType(type, magnetometerTypes)) {
        magnetometerType = findMatchingType(type, magnetometerType, magnetometerTypes);
        mHasMagnetometer = true;
      }
      if (containsType(type, gyroscopeTypes)) {
        gyroscopeType = findMatchingType(type, gyroscopeType, gyroscopeTypes);
        mHasGyroscope = true;
      }
    }

    // With a rotation vector present, the static ignoreGyroscope is cleared; otherwise it keeps
    // whatever value it already had.
    if (mHasRotation == true) {
      SensorMonitor.ignoreGyroscope = false;
    }

    // Magnetometer events are wanted only when accelerometer data is also available; the
    // registration loop below depends on this flag.
    if (mHasAccelerometer && mHasMagnetometer) {
      this.useAccelMagnetometer = true;
    }

    if (this.debugLogging) {
      // The summary is only built, not emitted
      StringUtil.newBuilder("mHasRotation:")
        .append(this.mHasRotation)
        .append(",type:")
        .append(sensorTypeName(rotationSensorType))
        .append(",hasAccel:")
        .append(this.mHasAccelerometer)
        .append(",type:")
        .append(sensorTypeName(accelerometerType))
        .append(",mHasGravity:")
        .append(this.mHasGravity)
        .append(",type:")
        .append(sensorTypeName(gravitySensorType))
        .append(",mHasGyroscope:")
        .append(this.mHasGyroscope)
        .append(",IGNORE_GYROSCOPE:")
        .append(SensorMonitor.ignoreGyroscope)
        .append(",mHasMagnetometer:")
        .append(this.mHasMagnetometer)
        .append(",type:")
        .append(sensorTypeName(magnetometerType))
        .append(" (using:")
        .append(this.useAccelMagnetometer)
        .append(")")
        .toString();
    }

    // Starts the handler thread whose looper delivers every sensor event to the listener.
    if (sensorThread == null) {
      sensorThread = new HandlerThread("CameraSensorThread");
      sensorThread.start();
      sensorHandler = new Handler(sensorThread.getLooper());
    }

    final Handler sensorHandler = this.sensorHandler;
    for (Sensor sensor : this.sensorManager.getSensorList(Sensor.TYPE_ALL)) {

      int type = sensor.getType();
      // Every sensor whose type equals a chosen type is registered, so two sensors of the same
      // chosen type are both registered.
      boolean registerSensor = ((type == rotationSensorType) ||
        (type == accelerometerType) ||
        (type == gravitySensorType) ||
        (type == magnetometerType) ||
        (type == gyroscopeType));

      if (!this.useAccelMagnetometer && (type == magnetometerType)) {
        registerSensor = false;
      }
      if (registerSensor) {
        if (this.debugLogging) {
          String message = "REGISTERING SENSOR " + type;
        }
        this.sensorManager.registerListener(this.sensorListener, sensor,
          SensorManager.SENSOR_DELAY_FASTEST, sensorHandler);
      }
    }
  }

  /**
   * Unregisters the listener from every sensor and quits the sensor thread.
   */
  public void close() {
    // quitSafely lets messages already queued on the sensor thread run before its looper stops.
    this.sensorManager.unregisterListener(this.sensorListener);
    this.sensorThread.quitSafely();
  }

  /**
   * Returns the first list entry that equals either the new type or the previous pick, so the
   * earliest-listed type seen so far wins. With the rotation list, seeing ROTATION_VECTOR first
   * gives ROTATION_VECTOR. Seeing GAME_ROTATION_VECTOR next, with that pick as prevMatch, matches
   * at index 0 and gives GAME_ROTATION_VECTOR. Returns -1 only when neither value is in the list.
   */
  public static int findMatchingType(int type, int prevMatch, int[] elems) {
    for (int i = 0; i < elems.length; i++) {
      if (type == elems[i] || prevMatch == elems[i]) {
        return elems[i];
      }
    }
    return -1;
  }

  /**
   * Gyroscope types and -1 are not listed, so they map to UNKNOWN.
   */
  public static String sensorTypeName(int type) {
    switch (type) {
      case Sensor.TYPE_MAGNETIC_FIELD:
        return "TYPE_MAGNETIC_FIELD";
      case Sensor.TYPE_ACCELEROMETER:
        return "TYPE_ACCELEROMETER";
      case Sensor.TYPE_ROTATION_VECTOR:
        return "TYPE_ROTATION_VECTOR";
      case Sensor.TYPE_GAME_ROTATION_VECTOR:
        return "TYPE_GAME_ROTATION_VECTOR";
      case Sensor.TYPE_GRAVITY:
        return "TYPE_GRAVITY";
      case Sensor.TYPE_LINEAR_ACCELERATION:
        return "TYPE_LINEAR_ACCELERATION";
      case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
        return "TYPE_MAGNETIC_FIELD_UNCALIBRATED";
      case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
        return "TYPE_GEOMAGNETIC_ROTATION_VECTOR";
    }
    return "UNKNOWN";
  }

  /**
   * True when type equals any entry; an empty array gives false.
   */
  public static boolean containsType(int type, int[] rotationTypes) {
    for (int rotType : rotationTypes) {
      if (type == rotType) {
        return true;
      }
    }
    return false;
  }

}
