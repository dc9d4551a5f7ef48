/*
 * Volley listener that updates the stored username from the reply and then starts push
 * registration, so registration follows each successful reply.
 */
package com.beltevik.lansator;

import com.android.volley.Response;
import com.beltevik.lansator.AppController;

import org.json.JSONObject;

class TabActivity$20 implements Response.Listener<JSONObject> {
	final TabActivity tabActivity;

	TabActivity$20(final TabActivity tabActivity) {
		this.tabActivity = tabActivity;
	}

	public void onResponse(final JSONObject jsonObject) {
		AppController.getInstance().updateUsernameFromJSON(jsonObject);
		tabActivity.pushNotificationRegistration();
	}
}
