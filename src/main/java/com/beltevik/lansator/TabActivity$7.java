/*
 * Volley listener that stores the explore reply unparsed in the activity's exploreJSON field.
 */
package com.beltevik.lansator;

import com.android.volley.Response;

import org.json.JSONObject;

class TabActivity$7 implements Response.Listener<JSONObject> {
	final TabActivity tabActivity;

	TabActivity$7(final TabActivity tabActivity) {
		this.tabActivity = tabActivity;
	}

	public void onResponse(final JSONObject exploreJSON) {
		tabActivity.exploreJSON = exploreJSON;
	}
}
