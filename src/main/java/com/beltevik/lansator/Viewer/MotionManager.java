/*
 * Turns gyroscope readings into one shared MotionPacket and hands it to registered listeners on a
 * fixed timer. The constructor registers a gyroscope listener on a background handler thread when
 * the app setting allows it, and each sensor event overwrites the fields of currentMotionPacket in
 * place. start adds a listener and creates a single Timer that passes that same packet object to
 * every listener, while stop removes a listener and cancels the timer once none are left. Sensor
 * delivery and timer delivery run independently, so listeners receive whatever values were written
 * last.
 */
package com.beltevik.lansator.Viewer;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.BackgroundHandlerThread;
import com.beltevik.lansator.DLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * device movement tracker for parallax
 * <p>
 * Collects gyroscope data on a background thread and uses a timer to periodically
 * pass the latest motion packet to all MotionListeners that are registered with this MotionManager.
 */

public class MotionManager {
  private final static String TAG = MotionManager.class.getSimpleName();
  private final static boolean VERBOSE = false;
  private SensorEventListener sensorListener;

  //Timer related variables
  private Timer timer;
  private final Object timerLock = new Object();

  /**
   * With ALPHA at 1 the filter step output + 1 * (input - output) equals input, so each reading
   * passes through unsmoothed.
   */
  private static final float ALPHA = 1f;
  float[] sensorData = new float[3];
  long prevTS = 0;
  /**
   * Milliseconds between timer deliveries, so about 100 listener calls per second regardless of
   * the sensor rate.
   */
  private static final int TIMER_PERIOD = 10;

  final CopyOnWriteArrayList<MotionListener> motionListeners;
  private final SensorManager sensorManager;
  private BackgroundHandlerThread backgroundHandlerThread;
  /**
   * A single mutable instance written by the sensor thread and read by the timer thread; listeners
   * must not keep it expecting fixed values.
   */
  final MotionPacket currentMotionPacket;

  public MotionManager(SensorManager sensorManager) {
    this.sensorManager = sensorManager;
    this.motionListeners = new CopyOnWriteArrayList<MotionListener>();
    backgroundHandlerThread = new BackgroundHandlerThread(TAG);
    currentMotionPacket = new MotionPacket();
    setUpListener();
  }

  /**
   * Blends input into output in place and returns output; if output is null the event's own array
   * is returned instead.
   */
  final float[] applyLowPassFilter(float[] input, float[] output) {

    if(output != null) {
      for (int i = 0; i < input.length; i++) {
        output[i] = output[i] + ALPHA  * (input[i] - output[i]);
      }
      input = output;
    }

    return input;
  }

  /**
   * Re-reads the gyroscope setting, unregistering any previous listener first so two are never
   * registered at once; calling it again after the setting changes switches tracking on or off.
   */
  public void setUpListener(){

    if(AppController.getInstance().getUseGyroForVisualizationKey()){
      if(sensorListener != null) {
        sensorManager.unregisterListener(sensorListener);
      }
      sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor arg0, int arg1) {
        }

        @Override
        public void onSensorChanged(SensorEvent e) {

          // Events arrive on the handler given at registration, so a main-thread call is only
          // logged, not rejected.
          if (Looper.getMainLooper().getThread() == Thread.currentThread()){
            DLog.w("UITHREAD", "onSensorChanged | Warning: This function should not be getting called on the main thread!");
          }

          if (e.sensor.getType() == Sensor.TYPE_GYROSCOPE) {

            sensorData = applyLowPassFilter(e.values, sensorData);
            // Gyroscope values are angular speeds around the x, y and z axes, mapped here to
            // pitch, roll and yaw.
            currentMotionPacket.yaw = sensorData[2];// yaw
            currentMotionPacket.pitch = sensorData[0];// pitch
            currentMotionPacket.roll = sensorData[1];// roll
            currentMotionPacket.timestamp = e.timestamp;
            // Seconds between gyroscope events, e.g. readings 20 ms apart give 0.02. While prevTS
            // is still 0 this is 0.
            currentMotionPacket.interval = prevTS == 0 ? 0 : (System.currentTimeMillis() - prevTS) / (double)1000;
            prevTS = System.currentTimeMillis();

          }

        }

      };

      // SENSOR_DELAY_GAME sets the event rate, and the background handler keeps callbacks off the
      // main thread.
      sensorManager.registerListener(sensorListener, sensorManager
                      .getDefaultSensor(Sensor.TYPE_GYROSCOPE),
              SensorManager.SENSOR_DELAY_GAME, backgroundHandlerThread.getHandler());
    } else {
      // Nulling the field makes a later setUpListener call start from a clean state.
      if(sensorListener != null) {
        sensorManager.unregisterListener(sensorListener);
        sensorListener = null;
      }


    }

  }

  public void start(MotionListener motionListener) {
    // A listener already present is not added twice, so one stop call fully removes it.
    if (!this.motionListeners.contains(motionListener))
      this.motionListeners.add(motionListener);

    synchronized (timerLock) {
      // Only one timer runs however many listeners call start; the lock keeps concurrent start and
      // stop calls from creating or cancelling it twice.
      if (timer == null) {
        final TimerTask motionTimerTask = new TimerTask() {
          @Override
          public void run() {
            for (MotionListener listener : motionListeners) {
              listener.onMotionAvailable(currentMotionPacket);
            }
          }
        };
        timer = new Timer();
        // First delivery after 33 ms, then every TIMER_PERIOD ms; a timer task that throws would
        // end the timer.
        timer.scheduleAtFixedRate(motionTimerTask, 33, TIMER_PERIOD);
      }
    }
  }

  public void stop(MotionListener motionListener) {
    this.motionListeners.remove(motionListener);

    // The timer keeps running while any listener remains.
    if (this.motionListeners.isEmpty()) {
      synchronized (timerLock) {
        if (timer != null) {
          timer.cancel();
          timer.purge();
          // A cancelled Timer cannot be rescheduled, so clearing it lets the next start build a
          // new one.
          timer = null;
        }
      }
    }
  }

  /**
   * MotionPacket
   */
  public static class MotionPacket {
    public float roll;
    public float pitch;
    public float yaw;

    public long timestamp;
    public double interval;

    public MotionPacket() {
      roll = 0;
      pitch = 0;
      yaw = 0;
      interval = 0;
      timestamp = 0;
    }
  }
}
