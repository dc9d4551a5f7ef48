/*
 * Handles taps on collection tiles and ignores any tap that comes within 1000 ms of the last
 * handled one. When loginRequired is set, position 0 opens an empty GalleryItem through Navigator
 * and forwards a trimmed copy of the selected result to callback. Any other collection tap opens
 * that category through Navigator. Items that are not collection tiles return false.
 */
package app.ui.items;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;

import android.view.View;

import app.di.Navigator;
import app.model2.GalleryItem;
import app.share.ItemSelectListener;
import app.share.Selectable;


public final class ThrottledLansatorClickListener implements FastAdapter.OnClickListener {

    /**
     * Time of the last handled tap in milliseconds. Both paths share it, so a tap on position 0
     * also throttles a tap on another tile within the next second.
     */
    public long lastTime;

    public final boolean loginRequired;
    public final Selectable callback;
    public final Navigator handler;

    public ThrottledLansatorClickListener(boolean loginRequired, Selectable callback, Navigator handler) {
        this.loginRequired = loginRequired;
        this.callback = callback;
        this.handler = handler;
        lastTime = 0;
    }

    @Override
    public boolean onClick(View v, IAdapter adapter, IItem item, int position) {
        if (!(item instanceof LansatorCollectionItem)) {
            return false;
        }

        LansatorCollectionItem collectionItem = (LansatorCollectionItem) item;

        if (loginRequired && position == 0) {
            long now = System.currentTimeMillis();
            // Ignore clicks within a second of the previous one.
            if (now - 1000 < lastTime) {
                // Throttled taps return true, while handled taps return false.
                return true;
            }
            GalleryItem model = new GalleryItem();
            model.fyuses = 0;
            ItemSelectListener listener = new ItemSelectListener() {
                @Override
                public void onItemSelected(GalleryItem item) {
                    // Only categoryPublic, title, description and filePath are copied, with fyuses
                    // set to 0; for example, the selection's uid and thumb are not passed on.
                    GalleryItem out = new GalleryItem();
                    out.categoryPublic = item.categoryPublic;
                    out.title = item.title;
                    out.description = item.description;
                    out.filePath = item.filePath;
                    out.fyuses = 0;

                    if (callback != null) {
                        callback.onItemSelected(out);
                    }
                }
            };
            handler.openGalleryItem(model, null, true, listener);
            lastTime = now;
            return false;
        }

        long now = System.currentTimeMillis();
        // For example, with lastTime 10 000 and now 10 800, 9 800 < 10 000 and the tap is dropped;
        // at 11 000 the test 10 000 < 10 000 is false and the tap goes through.
        if (now - 1000 < lastTime) {
            return true;
        }
        GalleryItem collection = collectionItem.getModel();
        String uid = collection.uid;
        handler.openCategory(uid,
                collection.title,
                collection.description,
                collection.thumb,
                !(uid != null && uid.startsWith("echo@")),
                collection.ownGalleries,
                collection.subscribeable,
                collection.categoryPublic);
        lastTime = now;
        return false;
    }
}
