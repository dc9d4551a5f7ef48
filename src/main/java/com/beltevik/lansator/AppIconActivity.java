/*
 * Headless activity that toggles its own component. The boolean extra "showIcon" selects the
 * enabled or disabled state, and PackageManager applies it with DONT_KILL_APP so the running
 * process survives. The activity then reports RESULT_OK with an empty result intent and finishes
 * at once without showing anything.
 */
package com.beltevik.lansator;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Shows or hides this activity's launcher component depending on the "showIcon" extra.
 */
public class AppIconActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent returnData = new Intent();
        // A missing extra reads as false, so launching without it disables the component.
        boolean showIcon = getIntent().getBooleanExtra("showIcon", false);

        if (showIcon) {
            //Show the icon!
            PackageManager p = getPackageManager();
            ComponentName componentName = getComponentName();
            p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {
            PackageManager p = getPackageManager();
            ComponentName componentName = getComponentName();
            p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        }

        // The result carries no data, so callers learn only that the toggle ran.
        setResult(RESULT_OK, returnData);
        finish();

    }
}
