/*
 * Volley listener that hands a notifications JSON reply to the activity's parser; null replies are
 * skipped, and parse errors are logged with their stack trace.
 */
package com.beltevik.lansator;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class TabActivity$15 implements Response.Listener<JSONObject> {
	final TabActivity tabActivity;

	TabActivity$15(final TabActivity tabActivity) {
		this.tabActivity = tabActivity;
	}

	public void onResponse(final JSONObject jsonObject) {
		if (jsonObject != null) {
			try {
				tabActivity.parseNotificationsJSON(jsonObject);
			} catch (JSONException e) {
				DLog.printErrorWithStackTrace(e);
			}
		}
	}
}
