/*
 * Holds one GalleryItem as payload, set by the two-argument constructor.
 */
package app.model;

import app.model2.GalleryItem;

public class PayloadWrapper {

    public PayloadWrapper(String name, GalleryItem payload) {
        this.payload = payload;
    }

    public GalleryItem payload;
}
