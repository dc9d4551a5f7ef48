package com.beltevik.lansator;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Activity that disables the SplashScreen launcher component
 * and then closes itself.
 *
 */
public class DisableAppFromHW extends Activity {

    /**
     * Upon creation, disables the app.
     * @param savedInstanceState ignored; the superclass is called with null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means any saved fragments or view state are not restored.
        super.onCreate(null); // saved state is not restored

        // Disable SplashScreen
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, SplashScreen.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Upon start, disables the SplashScreen again and finishes this activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Repeated here so every visible start reapplies it. DONT_KILL_APP keeps the process alive
        // while the launcher entry is removed.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, SplashScreen.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // The activity has no UI and closes as soon as the setting is applied.
        finish();
    }
}
