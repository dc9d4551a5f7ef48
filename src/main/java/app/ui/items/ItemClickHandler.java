package app.ui.items;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import b.f.a.b_2;
import b.f.a.i_2;
import b.f.a.n.a;

/** Handles clicks on the content view of a feed item. */
public final class ItemClickHandler extends a {

    /**
     * Supplies the view that receives the click; holders other than FeedItem.ViewHolder return
     * null and get no click target.
     */
    @Override
    public View a(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof FeedItem.ViewHolder)
            return ((FeedItem.ViewHolder) viewHolder).contentView;
        return null;
    }

    @Override
    public void a(View v, int position, b_2 adapter, i_2 item) {
        // The cast throws ClassCastException for any item that is not a FeedItem, but a null item
        // passes through.
        FeedItem fi = (FeedItem) item;
        // Items with no data are ignored.
        if (fi != null && fi.data != null) {
            FeedItem.handleClick(adapter, position, v, fi);
        }
    }
}
