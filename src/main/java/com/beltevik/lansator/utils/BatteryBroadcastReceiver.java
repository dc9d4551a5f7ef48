/*
 * Turns battery-changed broadcasts into three power tiers and reports them to the callback. A
 * level above 10 is tier 0, 6 to 10 is tier 1, and 5 or below is tier 2. powerState and
 * midRangePending persist between broadcasts, so the high and mid listener calls fire on entering
 * a tier, while the low one fires on every broadcast at 5 or below. All listener calls also
 * require the global low_power setting to read 1. callback must be set before the first broadcast
 * arrives.
 */
package com.beltevik.lansator.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.Log;

import unnamed.BatteryCallback;
import app.shared.base.logging.Logger;

public class BatteryBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = BatteryBroadcastReceiver.class.getSimpleName();
    public BatteryCallback callback;
    private int batteryLevel;
    /**
     * Tier codes are 0 high, 1 mid and 2 low. Starting at 0 means a first broadcast above 10
     * reports nothing.
     */
    private int powerState = 0;
    /**
     * Starts true so the first entry into 6 to 10 is reported; it is cleared there and re-armed
     * only when the level rises above 10.
     */
    private boolean midRangePending = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean updatePowerState = false;
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // -1 is the default returned when the level extra is missing; returning here leaves
            // all state unchanged.
            if (level == -1) {
                Log.e(TAG, "Bad Battery Changed intent: " + level);
                return;
            }

            batteryLevel = level;

            if (batteryLevel > 10) {
                // check if the last power state was>0 then it is updated
                if (powerState != 0){
                    midRangePending = true;
                    powerState = 0;
                    updatePowerState = true;
                    // Fires whatever the low_power setting is; the listener call further down
                    // needs the setting to be 1.
                    callback.toHighPowerState();
                }
            } else if(batteryLevel <= 10 && batteryLevel > 5) {
                if (isLowPowerMode(context)) {
                    // Unlike the mid listener, this fires on every broadcast in this range while
                    // low_power is 1.
                    callback.toMidPowerState();
                }
                if (midRangePending) {
                    midRangePending = false;
                    powerState = 1;
                    updatePowerState = true;
                }
            } else if(batteryLevel <= 5) {
                // Dropping to 5 or below and then rising back into 6 to 10 leaves powerState at 2,
                // because midRangePending is re-armed only above 10.
                powerState = 2;
                updatePowerState = true;
            }

            if (updatePowerState && isLowPowerMode(context)) {
                switch (powerState) {
                    case 0:
                        callback.toHighPowerStateListener();
                        break;
                    case 1:
                        callback.toMidPowerStateListener();
                        break;
                    case 2:
                        callback.toLowPowerStateListener();
                        break;
                }
            }
        }
    }

    private static boolean isLowPowerMode(Context context){
        boolean isLow = false;
        if (context != null) {
            // A missing setting reads as 0, and a null context yields false.
            int lowPowerState = Settings.Global.getInt(context.getContentResolver(), "low_power", 0);
            Logger.log(TAG, "LowPowerMode is " + lowPowerState);
            if (lowPowerState == 1) {
                isLow = true;
            }
        }
        return isLow;
    }
}
