/*
 * Click hook on a feed card's match button that logs an analytics event and opens visual match for
 * the card's record.
 */
package app.ui.items;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.di.Navigator;
import app.feed2.AnalyticsEvents;


public final class MatchClickListener extends ClickEventHook {

    public final Navigator navigator;

    public MatchClickListener(Navigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public View onBind(RecyclerView.ViewHolder viewHolder) {
        // Non-feed holders get null and no click handler.
        return viewHolder instanceof FeedItem.ViewHolder ? ((FeedItem.ViewHolder) viewHolder).matchButton : null;
    }

    @Override
    public void onClick(View v, int position, FastAdapter adapter, IItem clickedItem) {
        final FeedItem item = (FeedItem) clickedItem;
        // The event is recorded, with a value of 1, only when there is a record to open.
        if (item != null && item.getModel() != null) {
            AnalyticsEvents.recordEvent("VisualMatchNewUploadedClick", 1);
            navigator.openVisualMatch(item.getModel());
        }
    }

}
