/*
 * A list row that reuses FriendListItem2's view holder to show only a plain text label, with no
 * user model behind it. bindHolder hides the avatar, follow icons, comment and badge, then sets
 * the label in the theme's primary text colour.
 */
package app.ui.items;

import com.bumptech.glide.Glide;

import android.annotation.SuppressLint;
import android.view.View;

import app.util.ViewUtils;

import com.beltevik.lansator.R;

import java.util.List;

public class FriendListItem extends FriendListItem2
    {
    public String             label;

    public FriendListItem()
        {
        super(null);
        }
    
    public FriendListItem(String aLabel)
        {
        super(null);
        label = aLabel;
        }


    @Override
    public int getLayoutRes()
        {
        return R.layout.friend_list_item;
        }


    @Override
    public int getType()
        {
        return R.id.hash_tag_item;
        }


    /**
     * Skips the parent's bindHolder, so none of the user binding runs. Every optional view is set
     * to GONE explicitly because the recycled holder may have shown them before.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void bindHolder(FriendViewHolder a_holder, List a_payloads)
        {
        a_holder.itemView.setSelected(isSelected());
        a_holder.itemView.setTag(this);
     
        // Stops a pending avatar load from still writing into the now-hidden image.
        Glide.clear(a_holder.profilePic);
        a_holder.profilePic.setVisibility(View.GONE);
        a_holder.followAddIcon.setVisibility(View.GONE);
        a_holder.followRemoveIcon.setVisibility(View.GONE);
        a_holder.commentText.setVisibility(View.GONE);
        a_holder.verifiedBadge.setVisibility(View.GONE);
        a_holder.nameText.setText(label);
        a_holder.nameText.setTextColor(
                        ViewUtils.resolveThemeColor(a_holder.itemView.getContext(), 
                                                    android.R.attr.textColorPrimary));
        }

    
    @Override
    public void unbindHolder(FriendViewHolder holder)
        {
        super.unbindHolder(holder);
        }
    }
