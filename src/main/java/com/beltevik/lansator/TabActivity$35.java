/*
 * String request that posts a gallery's uid, title, public flag and description as form
 * parameters, using the method and URL given to it.
 */
package com.beltevik.lansator;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class TabActivity$35 extends StringRequest {

	final TabActivity tabActivity;
	final GalleryItem gallery;

	TabActivity$35(TabActivity tabActivity, int method, String url, Listener<String> listener, ErrorListener errorListener, GalleryItem gallery) {
		super(method, url, listener, errorListener);

		this.tabActivity = tabActivity;
		this.gallery = gallery;
	}

	@Override
	protected Map<String, String> getParams() {
		// Posting parameters to post url
		Map<String, String> params = new HashMap<String, String>();

		// Unlike the request in TabActivity$25, this one also sends the uid.
		params.put("uid", gallery.getUid());
		params.put("title", gallery.getTitle());
		// "1" marks a public gallery and "0" any other.
		params.put("public", gallery.isCategoryPublic() ? "1" : "0");
		params.put("desc", gallery.getDescription());

		return params;
	}
}
