package app.ui.items;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.di.Navigator;
import app.feed2.AnalyticsEvents;
import app.model2.LansatorRecord;

import b.f.a.b_2;
import b.f.a.i_2;
import b.f.a.n.a;

/**
 * Opens visual match for the tapped record. The bind method shows the match button only for the
 * owner's loaded or recent records.
 */
public final class MatchClickListener extends a {

    public final Navigator navigator;

    public MatchClickListener(Navigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public View a(RecyclerView.ViewHolder d0) {
        // Other holder types get no click target here.
        return d0 instanceof FeedItem.ViewHolder ? ((FeedItem.ViewHolder) d0).matchButton : null;
    }

    @Override
    public void a(View v, int position, b_2 adapter, i_2 clickedItem) {
        final FeedItem item = (FeedItem) clickedItem;
        if (item != null && item.g != null) {
            AnalyticsEvents.recordEvent("VisualMatchNewUploadedClick", 1);
            navigator.openVisualMatch((LansatorRecord) item.g);
        }
    }

}
