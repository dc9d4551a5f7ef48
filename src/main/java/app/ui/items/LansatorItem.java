/*
 * Base for tiles bound from a model object; it inflates collection_item and wraps it in
 * LansatorViewHolder. The holder creates its own image loader, configures the lansator view as a
 * preview whose clicks fall through to the row, and caches every badge and text view. Subclasses
 * fill these views in bindView and store any lansator load in imageRequest. unbindView is the
 * counterpart that undoes that load.
 */
package app.ui.items;

import com.mikepenz.fastadapter.items.GenericAbstractItem;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.common.LansatorLoaderFactory;
import app.common.RequestManager;
import app.render.marker.RenderMarker;


import com.beltevik.lansator.R;
import com.beltevik.sdk.viewer.view.RemoteAppLansatorView;

import app.util.AppUtils;
import app.util.ViewUtils;

public abstract class LansatorItem<Model, Item extends GenericAbstractItem<?, ?, ?>> extends GenericAbstractItem<Model, Item, RecyclerView.ViewHolder> {

    public LansatorItem(Model model) {
        super(model);
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new LansatorViewHolder(v);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.collection_item;
    }

    @Override
    public void unbindView(RecyclerView.ViewHolder viewHolder) {
        LansatorViewHolder holder = (LansatorViewHolder) viewHolder;
        // Releases the lansator view and any pending load before the holder is reused.
        holder.lansatorView.recycle();

        // imageLoader is null when the holder was built with a context that
        // AppUtils.isValidContext rejected.
        if (holder.imageLoader != null) {
            holder.imageLoader.clear(holder.imageRequest);
        }
    }

    public static class LansatorViewHolder extends RecyclerView.ViewHolder {
        public final AppCompatTextView titleView;
        public final AppCompatTextView descriptionView;
        public final android.view.View badgeContainer;
        public final AppCompatTextView badgeView;
        public final ImageView badgeIcon;
        public final android.view.View leftBadgeContainer;
        public final AppCompatTextView leftBadgeView;
        public final ImageView leftBadgeIcon;
        /**
         * Written by subclasses when they start a lansator load, and read by unbindView.
         */
        public RenderMarker imageRequest;
        /**
         * A per-holder loader from LansatorLoaderFactory, created only when the context was valid
         * at construction.
         */
        public RequestManager imageLoader;
        public RemoteAppLansatorView lansatorView;

        public LansatorViewHolder(View v) {
            super(v);

            if (AppUtils.isValidContext(v.getContext())) {
                imageLoader = LansatorLoaderFactory.create(v.getContext());
            }

            lansatorView = v.findViewById(R.id.lansator_view);
            lansatorView.setEnforceAspectRatio(false);
            // Tiles sit two to a row and are square, so one alone in its row shows its picture too.
            lansatorView.getLayoutParams().height = ViewUtils.getScreenWidth(v.getContext()) / 2;
            // Clicks on the lansator view are forwarded to the whole item.
            lansatorView.setOnClickListener(view -> {
                itemView.performClick();
            });
            // With touch input and auto-rotation disabled, the preview takes no gestures of its
            // own in the list.
            lansatorView.setTouchEnabled(false);
            lansatorView.setAutoRotateEnabled(false);

            titleView = v.findViewById(R.id.title);
            descriptionView = v.findViewById(R.id.description);

            badgeContainer = v.findViewById(R.id.badgeCotainer);
            badgeView = v.findViewById(R.id.badge);
            badgeIcon = v.findViewById(R.id.badgeIcon);

            leftBadgeContainer = v.findViewById(R.id.leftBadgeCotainer);
            leftBadgeView = v.findViewById(R.id.leftBadge);
            leftBadgeIcon = v.findViewById(R.id.leftBadgeIcon);

            ImageView plusIcon = v.findViewById(R.id.add);
        }
    }
}
