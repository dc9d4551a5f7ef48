package com.beltevik.lansator.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.beltevik.lansator.services.GcmIntentService;

/**
 * Receives the GCM broadcast and delegates the work to an IntentService.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    /**
     * GcmIntentService must call completeWakefulIntent with this same intent, or the wake lock
     * taken here is not released when the work ends.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that GcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
    }
}
