/*
 * Attaches the card gestures through FastAdapter's event hooks. onBind picks the lansator view of
 * each FeedItem holder, and attachEvent installs a LikeGestureListener on it. That listener
 * receives this delegate, which gives it the adapter, the item, the bind listener and the gallery,
 * and the two heart drawables used by the double-tap overlay.
 */
package app.ui.items;

import com.mikepenz.fastadapter.listeners.CustomEventHook;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.GalleryItem;
import app.share.BindListener;
import app.util.ViewUtils;


import com.beltevik.lansator.R;

/**
 * Attaches the double-tap like and single-tap open gestures to the lansator view of each feed card.
 */
public final class FeedItemDelegate extends CustomEventHook<FeedItem> {

    public final BindListener listener;

    public final GalleryItem gallery;

    public FeedItemDelegate(BindListener listener,
                            GalleryItem gallery) {
        this.listener = listener;
        this.gallery = gallery;
    }

    @Override
    public View onBind(RecyclerView.ViewHolder viewHolder) {
        // Other holder types get null, so no event is attached to them.
        return viewHolder instanceof FeedItem.ViewHolder ? ((FeedItem.ViewHolder) viewHolder).lansatorView : null;
    }

    @Override
    public void attachEvent(View v, RecyclerView.ViewHolder viewHolder) {
        final FeedItem.ViewHolder holder = (FeedItem.ViewHolder) viewHolder;
        // Two tinted hearts are built for each attached view: the selected color for a like just
        // made, and the light color otherwise.
        final Drawable activeDrawable = ViewUtils.getTintedDrawable(holder.itemView
                .getContext(),
                R.drawable.ico_heart,
                ContextCompat.getColor(holder.itemView.getContext(), R.color.ico_heart_selected));
        final Drawable inactiveDrawable = ViewUtils.getTintedDrawable(holder.itemView
                        .getContext(),
                R.drawable.ico_heart,
                ContextCompat.getColor(holder.itemView.getContext(), R.color.ico_light));
        holder.lansatorView.setGestureListener(new LikeGestureListener(this, holder, v, activeDrawable, inactiveDrawable));
    }

}
