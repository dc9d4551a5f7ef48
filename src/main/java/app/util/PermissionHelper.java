package app.util;

import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Permission requests of a fragment. Each permission comes with a flag telling whether the
 * screen needs it (true) or can do without it (false). With rememberDenials a denied optional
 * permission is not asked for again.
 */
public class PermissionHelper {

	private static final int REQUEST_CODE = 8415;

	private final Fragment fragment;
	private final Set<String> permissionQueue = new LinkedHashSet<>();
	/** A request was queued while the fragment was not resumed; resumePending sends it. */
	private boolean pending;

	private boolean rememberDenials = false;

	public PermissionHelper(Fragment fragment) {
		this.fragment = fragment;
	}

	public boolean getRememberDenials() {
		return rememberDenials;
	}

	public void setRememberDenials(boolean rememberDenials) {
		this.rememberDenials = rememberDenials;
	}

	public boolean hasPermission(String permission) {
		return fragment.getContext() != null
			&& ActivityCompat.checkSelfPermission(fragment.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean deniedBefore(String permission) {
		return rememberDenials && fragment.getContext() != null
			&& PreferenceManager.getDefaultSharedPreferences(fragment.getContext()).getBoolean("PERMMANAGER_" + permission, false);
	}

	/**
	 * Asks for every permission not held yet. Returns true when a request went out (or waits for
	 * onResume); the answer then comes through onRequestPermissionsResult. False: nothing to ask.
	 */
	public boolean requestPermissions(Pair<String, Boolean>[] permissions) {
		for (Pair<String, Boolean> permission : permissions) {
			boolean required = Boolean.TRUE.equals(permission.second);
			if (!hasPermission(permission.first) && (required || !deniedBefore(permission.first))) {
				permissionQueue.add(permission.first);
			}
		}
		if (permissionQueue.isEmpty()) {
			return false;
		}
		if (fragment.isResumed()) {
			sendRequest();
		} else {
			pending = true;
		}
		return true;
	}

	private void sendRequest() {
		pending = false;
		fragment.requestPermissions(new ArrayList<>(permissionQueue).toArray(new String[0]), REQUEST_CODE);
	}

	/** Sends the request queued while the fragment was not resumed. */
	public static void resumePending(PermissionHelper helper) {
		if (helper != null && helper.pending && !helper.permissionQueue.isEmpty()) {
			helper.sendRequest();
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_CODE) {
			return;
		}
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			permissionQueue.remove(permissions[i]);
			if (rememberDenials && fragment.getContext() != null) {
				PreferenceManager.getDefaultSharedPreferences(fragment.getContext()).edit()
					.putBoolean("PERMMANAGER_" + permissions[i], grantResults[i] != PackageManager.PERMISSION_GRANTED).apply();
			}
		}
	}
}
