/*
 * Volley listener for the push-id upload. When the reply's success value is positive, it saves the
 * id in TabActivity.regid locally, so regid must still hold the id that was sent. Malformed
 * replies are logged.
 */
package com.beltevik.lansator;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class TabActivity$18 implements Response.Listener<String> {
	final TabActivity tabActivity;

	TabActivity$18(final TabActivity tabActivity) {
		this.tabActivity = tabActivity;
	}

	public void onResponse(final String s) {
		try {
			if (new JSONObject(s.toString()).getInt("success") > 0) {
				tabActivity.storeRegistrationId(tabActivity.getApplicationContext(), TabActivity.regid);
			}
		} catch (JSONException e) {
			DLog.printErrorWithStackTrace(e);
		}
	}
}
