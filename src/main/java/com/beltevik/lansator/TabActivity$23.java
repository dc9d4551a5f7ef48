/*
 * Volley listener that passes the raw reply, with the gallery and listener it holds, to the shared
 * make-gallery response handler.
 */
package com.beltevik.lansator;

import com.android.volley.Response.Listener;

final class TabActivity$23 implements Listener<String> {
	final GalleryItem gallery;
	final MakeGalleryListener listener;

	TabActivity$23(GalleryItem gallery, MakeGalleryListener listener) {
		this.gallery = gallery;
		this.listener = listener;
	}

	@Override
	public void onResponse(String response) {
		TabActivity.onMakeGalleryResponse(response, gallery, listener);
	}
}
