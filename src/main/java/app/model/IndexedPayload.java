/*
 * Pairs an int index with a GalleryItem, both held in public fields.
 */
package app.model;

import app.model2.GalleryItem;

public class IndexedPayload {
    public IndexedPayload(int index, GalleryItem payload) {
        this.index = index;
        this.payload = payload;
    }

    public int index;
    public GalleryItem payload;
}
