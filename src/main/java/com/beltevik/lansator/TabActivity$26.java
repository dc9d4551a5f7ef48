/*
 * Gallery picture upload whose finish runs the base class's handling first. It then routes the
 * result, with the held gallery and listener, to the shared make-gallery response handler.
 */
package com.beltevik.lansator;

final class TabActivity$26 extends UploadGalleryPicture {
	
	final GalleryItem gallery;
	final MakeGalleryListener listener;
	
	TabActivity$26(GalleryItem galleryItem, GalleryItem gallery, MakeGalleryListener listener) {
		super(galleryItem);
		this.gallery = gallery;
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		TabActivity.onMakeGalleryResponse(result, gallery, listener);
	}
}
