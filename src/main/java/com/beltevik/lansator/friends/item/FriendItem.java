package com.beltevik.lansator.friends.item;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.Glide;
import com.beltevik.lansator.feed.FeedUserItem;
import com.beltevik.lansator.helpers.ImageHelper;
import com.mikepenz.fastadapter.items.GenericAbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;

import java.util.List;

/**
 * List row for one FeedUserItem. Every bind resets all per-row state because holders are recycled
 * between users.
 */
public class FriendItem extends GenericAbstractItem<FeedUserItem, FriendItem, FriendItem$ViewHolder> {

    private static final ViewHolderFactory<? extends FriendItem$ViewHolder> FACTORY = new FriendItem$ItemFactory();

    public FriendItem(FeedUserItem item) {
        super(item);
    }

    @Override
    public void bindView(FriendItem$ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);
        Context ctx = holder.itemView.getContext();

        Glide.a(holder.profilePic);

        holder.name.setText(getModel().getDisplayName());
        holder.comment.setText(getModel().getUserName());

        holder.verifiedBadge.setVisibility(getModel().isVerified()?View.VISIBLE:View.GONE);

        // Only one of the add and remove icons is shown, using scale and alpha rather than
        // visibility. Both are set on every bind so a reused holder drops the previous row's
        // state.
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
        ImageHelper.loadCircleImage(ctx, getModel().getThumb(), holder.profilePic);
    }

    @Override
    public ViewHolderFactory<? extends FriendItem$ViewHolder> getFactory() {
        return FACTORY;
    }

    /**
     * Type and layout share one value, so each item class maps to its own layout.
     */
    @Override
    public int getType() {
        return 2130903128;
    }

    @Override
    public int getLayoutRes() {
        return 2130903128;
    }
}
