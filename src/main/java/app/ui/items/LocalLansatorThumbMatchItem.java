/*
 * The same cached-file tile as LocalLansatorThumbItem, but inflated from
 * local_lansator_thumb_match_item; binding and view type are inherited.
 */
package app.ui.items;

import app.model2.CacheEntry;

import com.beltevik.lansator.R;

public class LocalLansatorThumbMatchItem extends LocalLansatorThumbItem {
    public LocalLansatorThumbMatchItem(CacheEntry model) {
        super(model);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.local_lansator_thumb_match_item;
    }
}
