/*
 * Volley error listener for an activity request; a failure is ignored, with nothing logged and no
 * state changed.
 */
package com.beltevik.lansator;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;

class TabActivity$34 implements ErrorListener {
	final TabActivity tabActivity;

	TabActivity$34(TabActivity tabActivity) {
		this.tabActivity = tabActivity;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
	}
}
