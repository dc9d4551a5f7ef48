package app.share;

/**
 * marker interface for views that can be dismissed.
 */

public interface Dismissable {
    void onSuccess(app.model2.GalleryItem gallery);

}
