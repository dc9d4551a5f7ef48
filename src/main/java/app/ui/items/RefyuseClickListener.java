package app.ui.items;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.di.Navigator;
import app.model2.LansatorRecord;

import b.f.a.b_2;
import b.f.a.i_2;
import b.f.a.n.a;

/**
 * Opens the profile of the user who refyused the record, from the refyuse name.
 */
public final class RefyuseClickListener extends a {
    public final Navigator navigator;

    public RefyuseClickListener(Navigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public View a(RecyclerView.ViewHolder d0) {
        return d0 instanceof FeedItem.ViewHolder ? ((FeedItem.ViewHolder) d0).refyusedUsername : null;
    }

    @Override
    public void a(View v, int pos, b_2 adapter, i_2 clickedItem) {
        final FeedItem item = (FeedItem) clickedItem;
        if (item != null && item.g != null) {
            LansatorRecord lansator = (LansatorRecord) item.g;
            // A refyuse by the current user has no other user to open, so taps on it do nothing.
            if (lansator.isRefyusedBy && lansator.refyusedBy != null) {
                navigator.openUser(lansator.refyusedBy.userName, lansator.refyusedBy.displayName);
            }
        }
    }
}
