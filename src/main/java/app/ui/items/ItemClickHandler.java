/*
 * Attaches a click to the like icon of feed item holders and hands the click to
 * FeedItem.toggleLike with the adapter, position, clicked view and item.
 */
package app.ui.items;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;


/** Handles clicks on the like icon of a feed item. */
public final class ItemClickHandler extends ClickEventHook {

    @Override
    public View onBind(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof FeedItem.ViewHolder)
            return ((FeedItem.ViewHolder) viewHolder).likeIcon;
        return null;
    }

    @Override
    public void onClick(View v, int position, FastAdapter adapter, IItem item) {
        FeedItem fi = (FeedItem) item;
        // A null item, or an item without a model, is ignored.
        if (fi != null && fi.getModel() != null) {
            FeedItem.toggleLike(adapter, position, v, fi);
        }
    }
}
