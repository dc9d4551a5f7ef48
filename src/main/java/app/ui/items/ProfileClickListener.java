/*
 * Click hook on a feed card's name text that opens the owner's profile by user name and display
 * name.
 */
package app.ui.items;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.di.Navigator;
import app.model2.FeedUserItem;


public final class ProfileClickListener extends ClickEventHook {

    public final Navigator navigator;

    public ProfileClickListener(Navigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public View onBind(RecyclerView.ViewHolder viewHolder) {
        // Only the name view is bound, so the profile image gets no click from this hook.
        return viewHolder instanceof FeedItem.ViewHolder ? ((FeedItem.ViewHolder) viewHolder).nameView : null;
    }

    @Override
    public void onClick(View v, int pos, FastAdapter adapter, IItem clickedItem) {
        final FeedItem item = (FeedItem) clickedItem;
        // A record without an owner is ignored.
        if (item != null && item.getModel() != null && item.getModel().owner != null) {
            FeedUserItem owner = item.getModel().owner;
            navigator.openUser(owner.userName, owner.displayName);
        }
    }

}
