/*
 * Volley listener that hands a successful reply to a new thread, which builds and opens the item.
 */
package com.beltevik.lansator;

import android.widget.Toast;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class TabActivity$2 implements Response.Listener<JSONObject> {
	final TabActivity tabActivity;
	final Toast toast;

	TabActivity$2(final TabActivity tabActivity, final Toast toast) {
		this.tabActivity = tabActivity;
		this.toast = toast;
	}

	public void onResponse(final JSONObject jsonObject) {
		try {
			// A null reply, a reply without "success", or a success value of 0 or less does
			// nothing and leaves the toast showing.
			if (jsonObject != null) {
				if (jsonObject.has("success")) {
					if (jsonObject.getInt("success") > 0) {
						new Thread(new TabActivity$2$1(this, jsonObject)).start();
					}
				}
			}
		} catch (JSONException e) {
		}
	}
}
