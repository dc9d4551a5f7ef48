package app.ui.items;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.di.Navigator;
import app.model2.LansatorRecord;
import app.ui.CommentsDialog;

import b.f.a.b_2;
import b.f.a.i_2;
import b.f.a.n.a;

import java.util.Arrays;
import java.util.List;

/**
 * Opens the comments dialog from either the chat icon or its count.
 */
public final class ActivityClickListener extends a {

    public final Navigator navigator;

    public ActivityClickListener(Navigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public List<View> b(RecyclerView.ViewHolder d0) {
        if (d0 instanceof FeedItem.ViewHolder) {
            final FeedItem.ViewHolder holder = (FeedItem.ViewHolder) d0;
            return Arrays.asList(holder.chatIcon, holder.chatText);
        } else {
            return null;
        }
    }

    @Override
    public void a(View v, int position, b_2 adapter, i_2 clickedItem) {
        final FeedItem item = (FeedItem) clickedItem;
        if (item != null && item.g != null) {
            navigator.showDialog(CommentsDialog.newInstance((LansatorRecord) item.g));
        }
    }
}
