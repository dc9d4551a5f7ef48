/*
 * Callback that receives the gallery item the user selected.
 */
package app.share;

import app.model2.GalleryItem;

public interface ItemSelectListener {
    void onItemSelected(GalleryItem ref);
}
