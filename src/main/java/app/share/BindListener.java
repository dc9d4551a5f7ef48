/*
 * Callback run when a view is bound to a record and a gallery item.
 */
package app.share;

import android.view.View;

import app.model2.LansatorRecord;
import app.model2.GalleryItem;

public interface BindListener {
    void onBind(View ui, LansatorRecord ref, GalleryItem galleryItem);
}
