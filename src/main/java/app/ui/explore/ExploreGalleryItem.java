/*
 * Binds one explore gallery row showing a user's handle, profile image and a subscribe toggle. A
 * full bind fills all views, while a partial bind with the "subscribeChanged" payload only
 * repaints the button. The handler from createSubscribeHandler flips the item's subscribed flag,
 * starts the subscription request with the two listener classes, and then posts that payload for
 * the clicked position. getType and getLayoutRes return the same layout id, so the layout also
 * serves as the view type.
 */
package app.ui.explore;

import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ViewUtils;


import com.beltevik.lansator.R;

import app.util.AppUtils;

import java.util.List;

public class ExploreGalleryItem extends AbstractItem {

    /**
     * hideSubscribe wins over autoShowSubscribe: the button is made visible only when
     * hideSubscribe is false and autoShowSubscribe is true.
     */
    public boolean hideSubscribe;
    public boolean autoShowSubscribe;

    public String userName;
    public String profileImageUrl;
    public String channelId;
    public boolean subscribed;


    public void bindView(final RecyclerView.ViewHolder holder, List payloads) {
        final ExploreGalleryHolder gh = (ExploreGalleryHolder) holder;
        gh.itemView.setSelected(isSelected());

        // Only the first payload is inspected. A non-empty payload list that does not start with
        // "subscribeChanged" leaves the row unchanged rather than falling back to a full bind.
        if (payloads != null && payloads.size() > 0) {
            if (payloads.get(0).equals("subscribeChanged")) {
                updateSubscribeButton(gh.subscribeView);
            }
        } else {
            final Context context = gh.itemView.getContext();
            // An empty or null name gives blank text; otherwise the name gets an "@" prefix, so
            // explorer shows as @explorer.
            gh.userNameView.setText(!TextUtils.isEmpty(userName) ? "@" + userName : "");
            if (!TextUtils.isEmpty(profileImageUrl)) {
                // Clearing first cancels any earlier load for this recycled view, so the old load
                // cannot finish after the new one.
                Glide.clear(gh.profileImageView);
                AppUtils.loadImage(context, profileImageUrl, gh.profileImageView, null);
            }
            if (!hideSubscribe) {
                try {
                    if (autoShowSubscribe) {
                        updateSubscribeButton(gh.subscribeView);
                        gh.subscribeView.setVisibility(View.VISIBLE);
                    }
                } catch (IllegalStateException e) {
                }
            }
        }
    }


    /**
     * Text, color and border all come from the current subscribed flag, so callers set the flag
     * first. Subscribed shows the unsubscribe text in the accent color with the accent border;
     * otherwise it shows the subscribe text in the theme's primary text color with the plain
     * border.
     */
    public final void updateSubscribeButton(TextView textView) {
        int backgroundResource;
        if (this.subscribed) {
            textView.setText(textView.getContext().getResources().getString(R.string.m_UNSUBSCRIBE));
            textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.colorAccent));
            backgroundResource = R.drawable.button_border_accent_round_16dp;
        } else {
            textView.setText(textView.getContext().getString(R.string.m_SUBSCRIBE));
            textView.setTextColor(ViewUtils.resolveThemeColor(textView.getContext(), android.R.attr.textColorPrimary));
            backgroundResource = R.drawable.button_border_round_16dp;
        }
        textView.setBackgroundResource(backgroundResource);
    }


    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new ExploreGalleryHolder(v);
    }

    /**
     * Passes the profile image view to Glide.clear again when the holder is unbound.
     */
    public void unbindView(RecyclerView.ViewHolder holder) {
        ExploreGalleryHolder vh = (ExploreGalleryHolder) holder;
        Glide.clear(vh.profileImageView);
    }


    public static class ExploreGalleryHolder extends RecyclerView.ViewHolder {

        public TextView subscribeView;
        public TextView userNameView;
        public ImageView profileImageView;

        public ExploreGalleryHolder(View itemView) {
            super(itemView);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemView.setElevation(ViewUtils.dpToPx(6f));
            }
            this.userNameView = (TextView) itemView.findViewById(R.id.displayUser);
            this.profileImageView = (ImageView) itemView.findViewById(R.id.profileFrontImage);
            this.subscribeView = (TextView) itemView.findViewById(R.id.subscribe);
        }
    }


    public int getLayoutRes() {
        return R.layout.explore_gallery;
    }

    public int getType() {
        return R.layout.explore_gallery;
    }


    public static String logTag() {
        return "ExploreGalleryItem";
    }

    public static ClickEventHook<ExploreGalleryItem> createSubscribeHandler() {
        return new ClickEventHook() {
            public View onBind(RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof ExploreGalleryHolder) {
                    return ((ExploreGalleryHolder) viewHolder).subscribeView;
                }
                return null;
            }

            public void onClick(View view, int position, FastAdapter fastAdapter, IItem item) {
                ExploreGalleryItem eg = (ExploreGalleryItem) item;
                if (eg != null) {
                    // The flag is flipped before the notify call so the partial rebind reads the
                    // new state, and the payload limits that rebind to the button.
                    eg.subscribed = !eg.subscribed;
                    AppUtils.setChannelSubscription(eg.channelId, true, new SubscribeSuccessListener(), new SubscribeErrorListener());
                    fastAdapter.notifyAdapterItemRangeChanged(position, 1, "subscribeChanged");
                }
            }
        };
    }
}
