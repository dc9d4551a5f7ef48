/*
 * Callback interface whose single method receives a GalleryItem result.
 */
package com.beltevik.lansator.feed;

import com.beltevik.lansator.GalleryItem;

interface SimpleListener {
	public void onResult(GalleryItem item);
}
