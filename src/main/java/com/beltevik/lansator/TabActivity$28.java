package com.beltevik.lansator;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;

/**
 * Error listener with an empty body; a failed request is silently dropped.
 */
final class TabActivity$28 implements ErrorListener {
	@Override
	public void onErrorResponse(VolleyError error) {
	}
}
