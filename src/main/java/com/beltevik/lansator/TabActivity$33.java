/*
 * Volley listener that passes the held gallery to the caller when a reply arrives. It then reloads
 * the own galleries, whether or not the reply was null.
 */
package com.beltevik.lansator;

import com.android.volley.Response;

class TabActivity$33 implements Response.Listener<String> {
	final TabActivity tabActivity;
	final MakeGalleryListener listener;
	final GalleryItem gallery;

	TabActivity$33(final TabActivity tabActivity, final MakeGalleryListener listener, final GalleryItem gallery) {
		this.tabActivity = tabActivity;
		this.listener = listener;
		this.gallery = gallery;
	}

	@Override
	public void onResponse(final String s) {
		if (s != null) {
			listener.onResult(gallery);
		}
		TabActivity.fetchOwnGalleries();
	}
}
