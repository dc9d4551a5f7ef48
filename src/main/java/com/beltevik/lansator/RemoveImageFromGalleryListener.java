/*
 * Single no-argument callback that implementers receive through onResult.
 */
package com.beltevik.lansator;

public interface RemoveImageFromGalleryListener {
	public void onResult();
}
