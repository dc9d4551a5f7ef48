/*
 * Click hook on a feed card's refyuse name that opens the profile of the user who refyused the
 * record.
 */
package app.ui.items;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.di.Navigator;
import app.model2.LansatorRecord;


public final class RefyuseClickListener extends ClickEventHook {
    public final Navigator navigator;

    public RefyuseClickListener(Navigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public View onBind(RecyclerView.ViewHolder viewHolder) {
        // Non-feed holders get null and no click handler.
        return viewHolder instanceof FeedItem.ViewHolder ? ((FeedItem.ViewHolder) viewHolder).refyusedUsername : null;
    }

    @Override
    public void onClick(View v, int pos, FastAdapter adapter, IItem clickedItem) {
        final FeedItem item = (FeedItem) clickedItem;
        if (item != null && item.getModel() != null) {
            LansatorRecord lansator = item.getModel();
            // Opens a profile only for records refyused by another user. When the name shown is
            // the current user's own, because refyusedByMe is set, the tap does nothing.
            if (lansator.isRefyusedBy && lansator.refyusedBy != null) {
                navigator.openUser(lansator.refyusedBy.userName, lansator.refyusedBy.displayName);
            }
        }
    }
}
