/*
 * Carries one GalleryItem reference in a public payload field.
 */
package app.model;

import app.model2.GalleryItem;

public class Carrier {

    public Carrier(GalleryItem item) {
        this.payload = item;
    }
    public GalleryItem payload;
}
