/*
 * Volley listener for image removal. It notifies the caller when the reply is non-null, then
 * reloads the own galleries in every case.
 */
package com.beltevik.lansator;

import com.android.volley.Response.Listener;

class TabActivity$29 implements Listener<String> {
	final TabActivity tabActivity;
	final RemoveImageFromGalleryListener listener;

	TabActivity$29(TabActivity tabActivity, RemoveImageFromGalleryListener listener) {
		this.tabActivity = tabActivity;
		this.listener = listener;
	}

	@Override
	public void onResponse(String response) {
		if (response != null) {
			listener.onResult();
		}
		TabActivity.fetchOwnGalleries();
	}
}
