package com.beltevik.lansator;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    public boolean checkPermissionsAndRequestIfNeeded(Activity activity, String[] requiredPermissions) {
        // Uses request code 111; results reach the activity's onRequestPermissionsResult with that
        // code.
        return checkPermissionsAndRequestIfNeeded(activity, requiredPermissions, 111);
    }
    
    /**
     * Returns true only when everything is already granted. Otherwise it requests just the missing
     * permissions and returns false, so the caller must act in the result callback. An empty array
     * returns true with no dialog.
     */
    public boolean checkPermissionsAndRequestIfNeeded(Activity activity, String[] requiredPermissions, int requestCode) {
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission: requiredPermissions) {
            if (!permissionGranted(activity, permission)) {
                permissionsToRequest.add(permission);
            }
        }
        boolean allPermissionsGranted = false;
        if (permissionsToRequest.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[0]), requestCode);
        } else {
            allPermissionsGranted = true;
        }
        return allPermissionsGranted;
    }

    public boolean permissionGranted(Context context, String permission) {
        boolean granted = false;
        // If the package lookup fails this stays 0. On API 23 and later the check then takes the
        // PermissionChecker branch.
        int targetSdkVersion = 0;
        try {
            targetSdkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            DLog.printErrorWithStackTrace(e);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            // Okay, we're running on Marshmallow or later, so let's check if
            // we have the permission.
            if (targetSdkVersion >= 23) {
                // Okay, targeting Marshmallow, so permission request and check will have to be done
                // manually using the new API.
                granted = (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            } else {
                // We're running on Marshmallow or above, but we're targeting
                // Lollipop or lower, so the check needs to be done in a Support Library way.
                granted = (PermissionChecker.checkSelfPermission(context, permission)
                        == PermissionChecker.PERMISSION_GRANTED);
            }
        } else {
            // Running on Lollipop or lower, always granted (permissions granted at install).
            granted = true;
        }
        return granted;
    }
}
