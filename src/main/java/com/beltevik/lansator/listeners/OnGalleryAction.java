/*
 * Five callbacks, each given a GalleryItem, for adding, removing or editing it, or for showing its
 * remove or edit step.
 */
package com.beltevik.lansator.listeners;

import com.beltevik.lansator.GalleryItem;

public interface OnGalleryAction {
    void onGalleryAdd(GalleryItem item);

    void onGalleryRemove(GalleryItem item);

    void onGalleryEdit(GalleryItem item);

    void onGalleryShowRemove(GalleryItem item);

    void onGalleryShowEdit(GalleryItem item);

}
