package com.beltevik.lansator.friends.item;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;

/**
 * The viewHolder used for this item.
 */
public class FriendItem$ViewHolder extends RecyclerView.ViewHolder {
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
     * Views are looked up once per holder so binds avoid findViewById. The casts assume the
     * layout's view types. FriendItem.bindView sets neither status nor followersContainer.
     */
    public FriendItem$ViewHolder(View view) {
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
