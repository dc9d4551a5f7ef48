/*
 * Volley listener that reports removal success to the caller.
 */
package com.beltevik.lansator;

import com.android.volley.Response.Listener;

import org.json.JSONObject;

final class TabActivity$31 implements Listener<JSONObject> {
	final RemoveImageFromGalleryListener listener;

	TabActivity$31(RemoveImageFromGalleryListener listener) {
		this.listener = listener;
	}

	@Override
	public void onResponse(JSONObject response) {
		// With no listener supplied, the reply is simply ignored.
		if (listener != null)
			listener.onResult();
	}
}
