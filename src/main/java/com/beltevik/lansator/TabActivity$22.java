/*
 * Gallery result callback that first adds the new gallery to the own-gallery list, then assigns it
 * to the held lansator id.
 */
package com.beltevik.lansator;

final class TabActivity$22 implements MakeGalleryListener {
	final String lansatorId;

	TabActivity$22(String lansatorId) {
		this.lansatorId = lansatorId;
	}

	@Override
	public void onResult(GalleryItem galleryItem) {
		TabActivity.addOwnGalleryItem(galleryItem);
		TabActivity.assignItemToGallery(galleryItem, this.lansatorId);
	}
}
