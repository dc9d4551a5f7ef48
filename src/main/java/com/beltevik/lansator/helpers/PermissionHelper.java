package com.beltevik.lansator.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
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

/**
 * Helper class for building dead simple permission requests.
 * It has a list of all the permissions and provides interface to know whether they are granted / denied
 * so that the user can handle it differently
 * <p>
 * Cleaner Permission requests with similar behaviour
 */

public class PermissionHelper implements Closeable, AutoCloseable {

	/**
	 * Permissions waiting for a system response; requestedPermissions holds resolved results. A
	 * permission is moved from one to the other in onRequestPermissionsResult.
	 */
	private final Set<String>           permissionQueue       = new HashSet<>();
	private final Map<String, Boolean>  requestedPermissions  = new ConcurrentHashMap<>();
	private final Map<String, String>   deniedMessages        = new HashMap<>();
	private       boolean               rememberRequestedPermissions = false;
	private Activity   activity;
	private Fragment   fragment;
	private Dialog     dialog;
	PermissionsListener          listener;
	boolean showPermissionDeniedScreen = false;

	public PermissionHelper(Activity activity) {
		this.activity = activity;
	}

	public PermissionHelper(Fragment fragment) {
		this.activity = fragment.getActivity();
		this.fragment = fragment;
	}

	/**
	 * Show denied screen
	 * @param permission
	 */
	private void showPermissionDeniedScreen(final String permission) {
		// The dialog appears only for permissions registered through withDeniedMessage.
		if (activity == null || activity.isFinishing() || !deniedMessages.containsKey(permission)) {
			return;
		}

		// Only show denied message once
		if (showPermissionDeniedScreen) {
			return;
		}

		if (!activity.isFinishing()) {
			// Cleared only by the dialog button, so further denials are ignored while a dialog is
			// up.
			showPermissionDeniedScreen = true;

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(deniedMessages.get(permission))
				.setCancelable(false)
				.setPositiveButton(activity.getResources().getString(R.string.permission_manager_settings_str),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							showPermissionDeniedScreen = false;
							if (listener != null) {
								listener.onDeniedDialogClose(permission);
							}
						}
					});
			dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Return true if the permission has been already requested
	 * @param permission
	 * @return
	 */
	public boolean alreadyRequested(String permission) {
		return (requestedPermissions.containsKey(permission) || permissionQueue.contains(permission));
	}

	/**
	 * Clean up resources used in dialog
	 */
	@Override
	public void close() throws IOException {
		// After this, every method that checks activity returns false or does nothing.
		// withDeniedMessage with a resource id needs activity, so call it before close.
		activity = null;
		fragment = null;

		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			dialog = null;
		}
	}

	/**
	 * Internal helper
	 *
	 * @param permission
	 * @param deferRequest
	 * @return
	 */
	public boolean handlePermission(String permission, boolean deferRequest) {
		if (activity == null || activity.isFinishing()) {
			return false;
		}

		boolean result = false;
		boolean remember = false;

		// If the permission has already been resolved, return the stored result
		if (requestedPermissions.containsKey(permission)
			&& !permissionQueue.contains(permission)) {
			return requestedPermissions.get(permission);
		}

		if (rememberRequestedPermissions) {
			// This class only reads this key; a stored true records a denial without asking again.
			remember = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PERMMANAGER_" + permission, false);
		}

		// Checked before the remembered value, so a permission granted since then still resolves
		// as granted.
		if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			requestedPermissions.put(permission, true);

			if (listener != null) {
				listener.onPermissionResult(permission, true);
			}

			result = true;
		} else if (remember) {
			// A remembered denial is stored without prompting and without calling the listener.
			requestedPermissions.put(permission, false);
		} else if (deferRequest) {
			// Deferred permissions are only queued; the caller must call requestPermissions.
			permissionQueue.add(permission);
		} else {
			permissionQueue.add(permission);
			// Requests the whole queue, including earlier deferred permissions.
			requestPermissions();
		}

		return result;
	}

	/**
	 * Handle multiple permissions. Defer request until all permissions are queued
	 *
	 * @param permissions
	 */
	public void handlePermissions(String... permissions) {
		// Defer permission request until all permissions are queued
		for (String permission : permissions) {
			handlePermission(permission, true);
		}

		// One system request covers every queued permission.
		requestPermissions();
	}

	/**
	 * Check if the permission has been queued for review
	 * @param permission
	 * @return
	 */
	public boolean inProgress(String permission) {
		return permissionQueue.contains(permission);
	}

	/**
	 * True if the permission has been allowed
	 * @param permission
	 * @return
	 */
	public boolean isAllowed(String permission) {
		return requestedPermissions.containsKey(permission)
			&& requestedPermissions.get(permission);
	}

	/**
	 * Internal helper
	 *
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	public boolean onRequestPermissionsResult(int requestCode,
											  String[] permissions,
											  int[] grantResults) {
		boolean result = true;

		if (activity == null || activity.isFinishing()) {
			return false;
		}

		// 8415 must match the code used in requestPermissions. Other codes or empty arrays leave
		// state unchanged and return true.
		if (requestCode == 8415
			&& permissions.length > 0 && grantResults.length > 0) {
			result = true;

			for (int i = 0; i < permissions.length; i++) {

				// Assumes grantResults is at least as long as permissions.
				boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
				result = result && isGranted;

				permissionQueue.remove(permissions[i]);

				// Store the requested permission and the result
				requestedPermissions.put(permissions[i], isGranted);

				// A listener returning true suppresses the denied dialog for that permission.
				boolean isEventHandled = listener != null && listener.onPermissionResult(permissions[i], isGranted);

				// If listener hasn't handle the event and the permission has been denied - show
				// deined permissions window.
				if (!isEventHandled && !isGranted) {
					showPermissionDeniedScreen(permissions[i]);
				}
			}
		}

		return result;
	}

	/**
	 * Make the actual request
	 */
	public boolean requestPermissions() {
		boolean result = false;

		if (activity == null || activity.isFinishing()) {
			return false;
		}

		// HashSet order, so permissions are requested in no fixed order.
		String[] perms = new ArrayList<>(permissionQueue).toArray(new String[permissionQueue.size()]);

		if (permissionQueue.size() > 0) {
			if (fragment != null) {
				// Through the fragment, the result arrives in the fragment's
				// onRequestPermissionsResult, which must forward it to this helper.
				fragment.requestPermissions(perms, 8415);
			} else {
				ActivityCompat.requestPermissions(activity,
					perms, 8415);
			}

			result = true;
		}

		return result;
	}

	/**
	 * Add denied message
	 *
	 * @param permission
	 * @param message
	 * @return
	 */
	public PermissionHelper withDeniedMessage(String permission, @StringRes int message) {
		this.deniedMessages.put(permission, activity.getString(message));

		return this;
	}

	/**
	 * Add denied message
	 *
	 * @param permission
	 * @param message
	 * @return
	 */
	public PermissionHelper withDeniedMessage(String permission, String message) {
		this.deniedMessages.put(permission, message);

		return this;
	}



	/**
	 * Set callback listener
	 */
	public PermissionHelper withListener(PermissionsListener listener) {
		this.listener = listener;

		return this;
	}

	/**
	 * Read the stored permission choice from preferences so a remembered permission is not requested again
	 *
	 * @param rememberRequestedPermissions
	 * @return
	 */
	public PermissionHelper withRememberRequestedPermissions(boolean rememberRequestedPermissions) {
		this.rememberRequestedPermissions = rememberRequestedPermissions;

		return this;
	}

	public interface PermissionsListener {
		/**
		 * Return true if you handle the result. False to let the helper handle the request
		 * @param permission
		 * @param isGranted
		 * @return
		 */
		boolean onPermissionResult(String permission, boolean isGranted);

		/**
		 * When denied dialog is closed
		 */

		void onDeniedDialogClose(String permission);
	}

}
