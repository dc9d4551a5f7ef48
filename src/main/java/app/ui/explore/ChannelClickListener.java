package app.ui.explore;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.di.Navigator;

import b.f.a.b_2;
import b.f.a.i_2;
import b.f.a.n.a;

public final class ChannelClickListener extends a {

    public final Navigator channelRepo;

    public ChannelClickListener(Navigator cs){
        channelRepo = cs;
    }

    /**
     * Clicks are attached to the user name view only.
     */
    @Override
    public View a(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof ExploreGalleryItem.ExploreGalleryHolder)
            return ((ExploreGalleryItem.ExploreGalleryHolder) viewHolder).userNameView;
        return null;
    }

    @Override
    public void a(View v, int position, b_2 fastAdapter, i_2 item) {
        ExploreGalleryItem c = (ExploreGalleryItem)item;
        // No navigation happens when the item is null or has no user name. The user name is passed
        // as both arguments.
        if (c != null && !TextUtils.isEmpty(c.userName)){
            channelRepo.openUser(c.userName, c.userName);
        }
    }
}
