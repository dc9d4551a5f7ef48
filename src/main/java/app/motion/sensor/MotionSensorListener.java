/*
 * Receives sensor events for one MotionProvider. The first 20 events only copy raw values into the
 * provider's filteredValues; later events are smoothed into it and passed on. handleValues
 * publishes the values in motionState, moves the provider between sampling rates 15000 and 75000
 * as motion starts or stops, and then calls the provider's callback.
 */
package app.motion.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import app.telemetry.MotionListener;

public class MotionSensorListener implements SensorEventListener {

    public final MotionProvider provider;
    public long eventCount;
    public boolean firstEvent;

    public MotionSensorListener(MotionProvider provider) {
        this.provider = provider;
        this.eventCount = 0;
        this.firstEvent = true;
    }

    public boolean shouldProcess(SensorEvent event) {
        eventCount++;
        // Events 1 to 20 return false; event 21 is the first one smoothed and processed.
        if (eventCount > 20) {
            provider.smooth(event.values, provider.filteredValues);
            return true;
        } else {
            // the first events only seed the filtered values
            System.arraycopy(event.values, 0, provider.filteredValues, 0, event.values.length);
            return false;
        }
    }

    public void handleValues(float[] values) {
        // This stores the array reference itself. The base listener passes the raw event values,
        // and the gyroscope listener passes its provider's filtered array.
        provider.motionState.position = values;
        // Motion means the absolute axis values add up to more than 0.01; for example 0.004 +
        // 0.003 + 0.002 = 0.009 counts as still.
        float absZ = Math.abs(values[2]);
        float absY = Math.abs(values[1]);
        float absX = Math.abs(values[0]);
        float sum = absX + absY + absZ;
        if (sum > 0.01f) {
            provider.stillCount = 0;
            // Only a stationary provider that is not suspended goes back to the faster rate 15000.
            if (provider.stationary && !provider.suspended) {
                provider.stationary = false;
                provider.setSamplingRate(15000);
            }
        } else {
            // after more than 100 still events switch to a slower sampling rate
            provider.stillCount++;
            // The 101st still event in a row marks the provider stationary, selects rate 75000 and
            // restarts the count.
            if (provider.stillCount > 100) {
                provider.stillCount = 0;
                provider.stationary = true;
                provider.setSamplingRate(75000);
            }
        }

        // Reading the field once means the null check and the call use the same reference, even if
        // stop clears it meanwhile.
        MotionListener callback = provider.callback;
        if (callback != null) {
            callback.onFrame(provider.motionState);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!shouldProcess(event)) {
            return;
        }
        provider.motionState.timestampNanos = event.timestamp;
        if (firstEvent) {
            provider.motionState.isActive = true;
            firstEvent = false;
        }
        handleValues(event.values);
    }
}
