package app.ui.items;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;

import android.view.View;

import app.di.Navigator;
import app.model2.GalleryItem;


import app.feed.menu.GalleryActionListener;

/**
 * Shows the collection menu for a collection tile and consumes the long press, so the tile's click
 * does not also fire. Without a menu it returns false.
 */
public final class ShareClickListener implements FastAdapter.OnLongClickListener {

    public final boolean ignoreFirst;
    public final Navigator handler;

    public ShareClickListener(boolean ignoreFirst, Navigator handler) {
        this.ignoreFirst = ignoreFirst;
        this.handler = handler;
    }

    @Override
    public boolean onLongClick(View v, IAdapter adapter, IItem item, int position) {
        if (!(item instanceof LansatorCollectionItem)) {
            return false;
        }
        LansatorCollectionItem collectionItem = (LansatorCollectionItem) item;

        // With ignoreFirst, position 0 gets no menu.
        if (ignoreFirst && position == 0) {
            return false;
        }
        GalleryItem model = collectionItem.getModel();
        GalleryActionListener.showMenu(v, model.uid, model.title, model.description, handler, model.ownGalleries, model.categoryPublic);
        return true;
    }
}
