/*
 * Turns the SplashScreen component on or off according to the boolean "enable" extra, then closes
 * itself at once. It only acts when the extra is present and AppController reports it is
 * initialized. Any failure is swallowed, and finish runs in every case, so the activity never
 * stays on screen.
 */
package com.beltevik.lansator.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.SplashScreen;

/*
 * Enables or disables the splash screen component depending on the "enable" extra of the
 * intent, then finishes.
 */
public class ToggleSplash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle means the base class restores no saved state.
        super.onCreate(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            Intent intent = getIntent();
            // If the extra is missing or the controller is not ready, nothing changes and the
            // activity just finishes.
            if (intent != null && intent.hasExtra("enable")
                    && AppController.getInstance().isInitialized()) {
                // A value of true enables the component and false disables it; DONT_KILL_APP keeps
                // the running process alive while the setting changes.
                if (intent.getBooleanExtra("enable", false)) {
                    //enable the component
                    getPackageManager().setComponentEnabledSetting(
                            new ComponentName(this, SplashScreen.class),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                } else {
                    //disable the component
                    getPackageManager().setComponentEnabledSetting(
                            new ComponentName(this, SplashScreen.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }
            }
        } catch (Exception e) {
            // ignored
        } finally {
            // Placed in finally so the activity closes whether the change succeeded, was skipped
            // or threw.
            finish();
        }
    }
}
