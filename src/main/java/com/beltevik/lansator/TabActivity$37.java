/*
 * Volley listener that rebuilds the own-gallery list from a reply; null replies are ignored.
 */
package com.beltevik.lansator;

import com.android.volley.Response.Listener;

import org.json.JSONException;
import org.json.JSONObject;

final class TabActivity$37 implements Listener<JSONObject> {
	@Override
	public void onResponse(JSONObject response) {
		if (response == null) {
			return;
		}
		try {
			// A malformed reply keeps the old items, while CategoriesNotFound empties the list.
			TabActivity.parseJSONOwnGalleries(response);
		} catch (JSONException e1) {
		} catch (CategoriesNotFound e) {
			TabActivity.clearOwnGalleryItems();
		}
	}
}
