package app.ui.items;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.di.Navigator;
import app.model2.FeedUserItem;
import app.model2.LansatorRecord;

import b.f.a.b_2;
import b.f.a.i_2;
import b.f.a.n.a;

/**
 * Opens the owner's profile when the name is tapped. Nothing happens when the record or its owner
 * is null.
 */
public final class ProfileClickListener extends a {

    public final Navigator navigator;

    public ProfileClickListener(Navigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public View a(RecyclerView.ViewHolder d0) {
        return d0 instanceof FeedItem.ViewHolder ? ((FeedItem.ViewHolder) d0).nameView : null;
    }

    @Override
    public void a(View v, int pos, b_2 adapter, i_2 clickedItem) {
        final FeedItem item = (FeedItem) clickedItem;
        if (item != null && item.g != null && ((LansatorRecord) item.g).owner != null) {
            FeedUserItem owner = ((LansatorRecord) item.g).owner;
            navigator.openUser(owner.userName, owner.displayName);
        }
    }

}
