/*
 * Receives the result of GalleryEditFragment for a gallery opened from GalleryActionListener. It
 * copies the chosen visibility, title and description onto the stored item, which keeps its uid,
 * and sends that item to GalleryManager.editGallery with no callback.
 */
package app.feed.menu;

import app.api.GalleryManager;
import app.model2.GalleryItem;
import app.share.ItemSelectListener;

public class GalleryItemCallback implements ItemSelectListener {

    public final GalleryItem galleryItem;

    public GalleryItemCallback(GalleryActionListener actionListener, GalleryItem galleryItem) {
        this.galleryItem = galleryItem;
    }

    @Override
    public void onItemSelected(GalleryItem selectedItem) {

        galleryItem.categoryPublic = selectedItem.categoryPublic;
        galleryItem.title = selectedItem.title;
        galleryItem.description = selectedItem.description;
        GalleryManager.editGallery(this.galleryItem, null);
    }
}
