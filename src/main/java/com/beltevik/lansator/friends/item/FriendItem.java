/*
 * Wraps a FeedUserItem model as a row in a FastAdapter list. bindView fills in the display name,
 * user name, verified badge, follow buttons and circular thumbnail from the model. The shared
 * ItemFactory creates a ViewHolder that looks up the row's child views once, so binding a recycled
 * row only sets values. getType and getLayoutRes give the adapter the row's view type and layout.
 */
package com.beltevik.lansator.friends.item;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.Glide;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.helpers.ImageHelper;
import com.mikepenz.fastadapter.items.GenericAbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;

import java.util.List;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;

public class FriendItem extends GenericAbstractItem<FeedUserItem, FriendItem, FriendItem.ViewHolder> {

    /**
     * One factory is shared by every FriendItem, since it holds no per-item state.
     */
    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();

    public FriendItem(FeedUserItem item) {
        super(item);
    }

    @Override
    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);
        Context ctx = holder.itemView.getContext();

        Glide.a(holder.profilePic);

        holder.name.setText(getModel().getDisplayName());
        // The second text line shows the user name under the display name.
        holder.comment.setText(getModel().getUserName());

        // GONE rather than INVISIBLE, so an unverified row leaves no empty gap where the badge
        // would be.
        holder.verifiedBadge.setVisibility(getModel().isVerified()?View.VISIBLE:View.GONE);

        // Exactly one of the add and remove buttons shows, and the other is hidden by scale 0 and
        // alpha 0 rather than by visibility. Both buttons are set on every bind because the holder
        // may be recycled from a row in the other follow state.
        if (getModel().areYouFollowing()) {
            holder.followersListAdd.setScaleX(0f);
            holder.followersListAdd.setScaleY(0f);
            holder.followersListAdd.setAlpha(0f);

            holder.followersListRemove.setScaleX(1f);
            holder.followersListRemove.setScaleY(1f);
            holder.followersListRemove.setAlpha(1f);
        }else{
            holder.followersListAdd.setScaleX(1f);
            holder.followersListAdd.setScaleY(1f);
            holder.followersListAdd.setAlpha(1f);

            holder.followersListRemove.setScaleX(0f);
            holder.followersListRemove.setScaleY(0f);
            holder.followersListRemove.setAlpha(0f);
        }
        // Loads the thumbnail as a circular image using the row's own context.
        ImageHelper.loadCircleImage(ctx, getModel().getThumb(), holder.profilePic);
    }

    @Override
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    @Override
    public int getType() {
        // Returns the same value as getLayoutRes, so the layout id also serves as this item's view
        // type.
        return 2130903128;
    }

    @Override
    public int getLayoutRes() {
        return 2130903128;
    }

    /**
     * The factory used by the RecyclerView to create and attach a ViewHolder
     */
    public static class ItemFactory implements ViewHolderFactory<ViewHolder> {
        protected ItemFactory() {
        }

        @Override
        public ViewHolder create(View v) {
            return new ViewHolder(v);
        }
    }

    /**
     * The viewHolder used for this item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected View view;

        public ImageView profilePic;
        public LatoTextView name;
        public LatoTextView comment;

        public View followersContainer;
        public ImageView verifiedBadge;
        public ImageView followersListAdd;
        public ImageView followersListRemove;
        public LatoTextView status;

        /**
         * Looks up all child views once when the row is inflated, so later binds never search the
         * view tree.
         */
        public ViewHolder(View view) {
            super(view);
            this.view = view;

            this.profilePic = (ImageView) view.findViewById(R.id.user_image_view);
            this.verifiedBadge = (ImageView) view.findViewById(R.id.verified_badge_profile);
            this.followersContainer = view.findViewById(R.id.followers_list_container);
            this.followersListAdd = (ImageView) view.findViewById(R.id.followers_list_add);
            this.followersListRemove = (ImageView) view.findViewById(R.id.followers_list_remove);
            this.status = (LatoTextView) view.findViewById(R.id.user_status_view);
            this.name = (LatoTextView) view.findViewById(R.id.user_name_view);
            this.comment = (LatoTextView) view.findViewById(R.id.user_comment_view);
        }
    }
}
