/*
 * Tracks Android runtime permission requests for one activity or fragment. requestPermission
 * answers from the cached results, the live system check or a remembered denial, or else puts the
 * permission in pendingPermissions; requestPendingPermissions sends every queued permission in one
 * request under REQUEST_CODE. The host must pass its onRequestPermissionsResult callback on to
 * this class, which records each result, removes it from the queue and, for a denial that has
 * rationale text, shows one non-cancelable dialog. close drops the activity and fragment
 * references and dismisses that dialog, after which the request and result methods return false.
 */
package app.util;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.beltevik.lansator.R;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.feed2.AppLog;

public class PermissionManager implements AutoCloseable, Closeable {
    public interface PermissionListener {
    }

    /**
     * Permissions that have been asked for but not yet answered; onRequestPermissionsResult
     * removes each one it receives.
     */
    public final Set<String> pendingPermissions = new HashSet<>();
    /**
     * Last known grant state for each permission, filled by the system check, by remembered
     * denials and by request results.
     */
    public final Map<String, Boolean> grantedPermissions = new ConcurrentHashMap<>();
    /**
     * Rationale message for each permission, filled by the caller; only a denied permission with
     * an entry here gets a dialog.
     */
    public final Map<String, String> rationales = new HashMap<>();

    /**
     * When true, each denial is saved in the default shared preferences under "PERMMANAGER_" plus
     * the permission name, and requestPermission then answers false for it without asking again.
     */
    public boolean rememberDenials = false;
    public Activity activity;
    public Fragment fragment;
    /**
     * Set while a rationale dialog is up, so several denials in one result lead to a single
     * dialog; the dialog's button clears it.
     */
    public boolean dialogShowing = false;
    public PermissionListener listener;
    public Dialog dialog;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public PermissionManager(Fragment fragment) {
        // The activity is read from the fragment once, here, so a fragment that is not attached
        // yet gives a null activity, and every request then returns false.
        this.activity = fragment.getActivity();
        this.fragment = fragment;
    }

    public static void closeQuietly(PermissionManager closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException exception) {
                AppLog.logException(exception);
            }
        }
    }

    public boolean requestPendingPermissions() {
        if (activity == null || activity.isFinishing()) return false;

        String[] array;
        // The set is copied to an array before the size check; an empty set sends nothing and
        // returns false.
        array = new ArrayList<>(pendingPermissions).toArray(new String[pendingPermissions.size()]);
        if (pendingPermissions.size() > 0) {
            // A fragment sends the request itself so that the result comes back to the fragment's
            // callback and not the activity's.
            if (fragment != null)
                fragment.requestPermissions(array, REQUEST_CODE);
            else
                ActivityCompat.requestPermissions(activity, array, REQUEST_CODE);
            return true;
        }

        return false;
    }

    /**
     * Returns true only when the permission is already granted; false means it was denied before
     * or has been queued. With delay true the permission is only queued, so several can go out
     * together through requestPendingPermissions.
     */
    public boolean requestPermission(String permission, boolean rememberDenial, boolean delay) {
        if (activity == null || activity.isFinishing()) return false;

        boolean declinedBefore;

        // A cached result is reused unless the rememberDenial argument is true or the permission
        // is still pending. Example: a permission granted earlier and no longer pending returns
        // the cached true with no system check.
        if (!rememberDenial && grantedPermissions.containsKey(permission) && !pendingPermissions.contains(permission))
            return grantedPermissions.get(permission);

        // Saved denials are read only when the rememberDenials field is on; the per-call argument
        // does not switch this.
        if (rememberDenials)
            declinedBefore = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PERMMANAGER_" + permission, false);
        else
            declinedBefore = false;

        // The live system check comes before any saved denial, so a permission granted later in
        // the system settings is reported as granted.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            grantedPermissions.put(permission, true);
            return true;
        } else if (declinedBefore) {
            grantedPermissions.put(permission, false);
            return false;
        } else {
            pendingPermissions.add(permission);
            if (!delay)
                requestPendingPermissions();
        }

        return false;
    }

    /**
     * Queues each pair's permission without sending, passing the pair's second value as
     * rememberDenial, then sends everything queued in one request. The result says whether a
     * request was sent, not whether anything was granted.
     */
    public boolean requestPermissions(Pair<String, Boolean>... permissions) {
        for (Pair<String, Boolean> permission : permissions) {
            requestPermission(permission.first, permission.second, true);
        }
        return requestPendingPermissions();
    }

    /**
     * A cached true is returned without asking the system; otherwise the live check decides.
     */
    public boolean hasPermission(String permission) {
        return (grantedPermissions.containsKey(permission) && grantedPermissions.get(permission)) || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static final int REQUEST_CODE = 8415;

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (activity == null || activity.isFinishing()) return false;

        // A result with another request code, or with an empty array, records nothing and returns
        // true.
        if (requestCode == REQUEST_CODE && permissions.length > 0 && grantResults.length > 0) {
            boolean allOK = true;
            // Walks the permissions by index and reads grantResults at the same index. Example:
            // permissions {A, B} with results {granted, denied} records A as true and B as false,
            // removes both from the queue and returns false.
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                allOK = (allOK && granted);
                pendingPermissions.remove(permissions[i]);
                grantedPermissions.put(permissions[i], granted);
                if (!granted) {
                    String permission = permissions[i];
                    if (rememberDenials)
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("PERMMANAGER_" + permission, true).apply();
                    // Only the first denied permission in a result that has a rationale gets a
                    // dialog, because dialogShowing is set before the dialog is shown.
                    if (activity != null && !activity.isFinishing() && rationales.containsKey(permission) && !dialogShowing && !activity.isFinishing()) {
                        dialogShowing = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        dialog = builder.setMessage(rationales.get(permission))
                                .setCancelable(false)
                                .setPositiveButton(activity.getResources().getString(R.string.m_CLOSE), new PermissionClickListener(this, permission))
                                .create();
                        dialog.show();
                    }
                }
            }
            return allOK;
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        // With the activity cleared, the request and result methods return false from here on.
        activity = null;
        fragment = null;
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.dismiss();
            dialog = null;
        }
    }
}
