package app.model;

import app.model2.GalleryItem;

/**
 * Pairs an int index with a shared GalleryItem reference. Both fields are public and mutable.
 */
public class IndexedPayload {
    public IndexedPayload(int n, GalleryItem v) {
        this.index = n;
        this.payload = v;
    }

    public int index;
    public GalleryItem payload;
}
