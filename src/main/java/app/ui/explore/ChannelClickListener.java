/*
 * Opens a user's screen when the user-name label of an explore gallery row is tapped. FastAdapter
 * asks onBind which view gets the click, then calls onClick with the bound item.
 */
package app.ui.explore;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.di.Navigator;


public final class ChannelClickListener extends ClickEventHook {

    public final Navigator navigator;

    public ChannelClickListener(Navigator navigator){
        this.navigator = navigator;
    }

    @Override
    public View onBind(RecyclerView.ViewHolder viewHolder) {
        // Only gallery holders expose a user-name view; returning null for any other holder leaves
        // it without this click.
        if (viewHolder instanceof ExploreGalleryItem.ExploreGalleryHolder)
            return ((ExploreGalleryItem.ExploreGalleryHolder) viewHolder).userNameView;
        return null;
    }

    @Override
    public void onClick(View v, int position, FastAdapter fastAdapter, IItem item) {
        ExploreGalleryItem galleryItem = (ExploreGalleryItem)item;
        if (galleryItem != null && !TextUtils.isEmpty(galleryItem.userName)){
            navigator.openUser(galleryItem.userName, galleryItem.userName);
        }
    }
}
