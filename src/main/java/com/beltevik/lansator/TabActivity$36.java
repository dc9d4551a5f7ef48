/*
 * Gallery picture upload that first runs the base finish handling and logs the result. It hands
 * the held gallery to the listener when the result is non-null. It always reloads the own
 * galleries afterwards.
 */
package com.beltevik.lansator;

import android.util.Log;

class TabActivity$36 extends UploadGalleryPicture {
	final TabActivity tabActivity;
	final MakeGalleryListener listener;
	final GalleryItem gallery;

	TabActivity$36(final TabActivity tabActivity, final GalleryItem galleryItem, final MakeGalleryListener listener, final GalleryItem gallery) {
		super(galleryItem);

		this.tabActivity = tabActivity;
		this.listener = listener;
		this.gallery = gallery;
	}

	@Override
	protected void onPostExecute(final String s) {
		super.onPostExecute(s);
		Log.d("TAG", "UploadGalleryPicture onResponse " + s);

		if (s != null) {
			listener.onResult(gallery);
		}
		TabActivity.fetchOwnGalleries();
	}
}
