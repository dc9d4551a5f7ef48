/*
 * Background task that obtains a push registration id off the UI thread, stores it on the activity
 * and logs a status message when done.
 */
package com.beltevik.lansator;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

class TabActivity$4 extends AsyncTask<Void, Void, String> {
	final TabActivity tabActivity;

	TabActivity$4(final TabActivity tabActivity) {
		this.tabActivity = tabActivity;
	}

	protected String doInBackground(final Void... array) {
		String message = "";
		try {
			// The client is created once and kept in the static TabActivity.gcm for later runs.
			if (TabActivity.gcm == null) {
				TabActivity.gcm = GoogleCloudMessaging.a(tabActivity.getApplicationContext());
			}
			TabActivity.regid = TabActivity.gcm.a("YOUR_GCM_SENDER_ID");
			message = "Device registered";
			// The message reads "Device registered" even when the id is null or empty; in that
			// case only the save is skipped.
			if (TabActivity.regid != null && !TabActivity.regid.isEmpty()) {
				tabActivity.setRegistrationId(TabActivity.regid);
			}
		} catch (IOException | RuntimeException exc) {
			message = "Error :" + exc.getMessage();
		}
		return message;
	}

	protected void onPostExecute(final String s) {
		DLog.w(TabActivity.TAG, "onPostExecute: " + s);
	}
}
