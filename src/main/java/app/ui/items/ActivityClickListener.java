/*
 * Click hook that opens the comments dialog for a feed card's record when its chat icon or its
 * comment count is tapped.
 */
package app.ui.items;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.di.Navigator;
import app.ui.CommentsDialog;


import java.util.Arrays;
import java.util.List;

public final class ActivityClickListener extends ClickEventHook {

    public final Navigator navigator;

    public ActivityClickListener(Navigator navigator) {
        this.navigator = navigator;
    }

    /**
     * Both views of a FeedItem holder get the click; any other holder type gets null, so no click
     * is attached to it.
     */
    @Override
    public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof FeedItem.ViewHolder) {
            final FeedItem.ViewHolder holder = (FeedItem.ViewHolder) viewHolder;
            return Arrays.asList(holder.chatIcon, holder.chatText);
        } else {
            return null;
        }
    }

    @Override
    public void onClick(View v, int position, FastAdapter adapter, IItem clickedItem) {
        final FeedItem item = (FeedItem) clickedItem;
        // A missing item or record opens nothing.
        if (item != null && item.getModel() != null) {
            navigator.showDialog(CommentsDialog.newInstance(item.getModel()));
        }
    }
}
