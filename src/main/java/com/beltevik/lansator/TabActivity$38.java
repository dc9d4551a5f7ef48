/*
 * Error listener with an empty body; a failed request is silently dropped.
 */
package com.beltevik.lansator;

import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;

final class TabActivity$38 implements ErrorListener {
	@Override
	public void onErrorResponse(VolleyError error) {
	}
}
