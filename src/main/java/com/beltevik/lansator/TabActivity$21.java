/*
 * Volley error listener for an activity request; a failure is ignored, with nothing logged and no
 * state changed.
 */
package com.beltevik.lansator;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class TabActivity$21 implements Response.ErrorListener {
	final TabActivity tabActivity;

	TabActivity$21(final TabActivity tabActivity) {
		this.tabActivity = tabActivity;
	}

	public void onErrorResponse(final VolleyError volleyError) {
	}
}
