/*
 * String request that sends a gallery's title, public flag and description as form parameters,
 * using the method and URL given to it.
 */
package com.beltevik.lansator;

import android.util.Log;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

final class TabActivity$25 extends StringRequest {

	final GalleryItem gallery;

	TabActivity$25(int method, String url, Listener<String> listener, ErrorListener errorListener, GalleryItem gallery) {
		super(method, url, listener, errorListener);
		this.gallery = gallery;
	}

	@Override
	protected Map<String, String> getParams() {
		// Posting parameters to post url
		Map<String, String> params = new HashMap<String, String>();

		params.put("title", gallery.getTitle());
		// The flag is sent as "1" for a public gallery and "0" otherwise.
		params.put("public", gallery.isCategoryPublic() ? "1" : "0");
		params.put("desc", gallery.getDescription());

		// The whole parameter map is logged under "TAG" whenever Volley asks for the parameters.
		Log.d("TAG", "params " + params);

		return params;
	}
}
