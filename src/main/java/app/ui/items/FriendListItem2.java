/*
 * Renders a FeedUserItem as a friend row with a name, a second text line, a verified badge, an
 * avatar and a pair of follow icons. FriendViewHolder looks up the views once, bindHolder fills
 * them from the model, and unbindHolder cancels image loading when the row is recycled. On each
 * bind the follow icons are set straight from isFollowed() to the same end states that
 * FollowItemClick animates toward. createClickHandler supplies that hook for the followers
 * container.
 */
package app.ui.items;

import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.mikepenz.fastadapter.items.GenericAbstractItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.FeedUserItem;
import app.model2.JsonFeedUserItem;
import app.util.AppUtils;
import app.util.TextLinkifier;

import com.beltevik.lansator.R;

import java.util.List;

public class FriendListItem2<Item extends FeedUserItem> extends GenericAbstractItem<Item, FriendListItem2<Item>, RecyclerView.ViewHolder> {

   public FriendListItem2(Item model) {
      super(model);
   }

   public static ClickEventHook createClickHandler() {
      return new FollowItemClick();
   }

   public static String logTag() {
      return "FriendListItem2";
   }

   @Override
   public RecyclerView.ViewHolder getViewHolder(View v) {
      return new FriendViewHolder(v);
   }

   public void bindHolder(FriendViewHolder holder, List<Object> payloads) {
      holder.itemView.setSelected(isSelected());

      Context context = holder.itemView.getContext();
      // Cancels any image request still pending for this recycled ImageView, so an earlier user's
      // avatar cannot land after the new one.
      Glide.clear(holder.profilePic);
      FeedUserItem model = getModel();
      holder.nameText.setText(model.displayName);

      // The second line is chosen in this order: notes for JSON items, otherwise the userName when
      // it differs from displayName. For example, displayName X with userName x1 shows x1. When
      // the two match or userName is null, the description shows only if showDescription is set
      // and the description is non-empty.
      if (getModel() instanceof JsonFeedUserItem) {
         holder.commentText.setText(((JsonFeedUserItem) getModel()).notes);
         holder.commentText.setVisibility(View.VISIBLE);
      } else if ((model.userName == null) || (model.userName.equals(model.displayName))) {
         if (showDescription && !TextUtils.isEmpty(model.description)) {
            holder.commentText.setText(model.description);
            holder.commentText.setVisibility(View.VISIBLE);
            holder.animationHelper.linkifyAsync(holder.commentText);
         } else {
            holder.commentText.setVisibility(View.GONE);
         }
      } else {
         holder.commentText.setText(model.userName);
         holder.commentText.setVisibility(View.VISIBLE);
      }

      holder.verifiedBadge.setVisibility(model.verified ? View.VISIBLE : View.GONE);

      // Sets the end states directly instead of animating, so a reused holder shows the right icon
      // at once.
      if (model.isFollowed()) {
         holder.followAddIcon.setScaleX(0.0F);
         holder.followAddIcon.setScaleY(0.0F);
         holder.followAddIcon.setAlpha(0.0f);
         holder.followRemoveIcon.setScaleX(1.0F);
         holder.followRemoveIcon.setScaleY(1.0F);
         holder.followRemoveIcon.setAlpha(1.0f);
      } else {
         holder.followAddIcon.setScaleX(1.0F);
         holder.followAddIcon.setScaleY(1.0F);
         holder.followAddIcon.setAlpha(1.0f);
         holder.followRemoveIcon.setScaleX(0.0F);
         holder.followRemoveIcon.setScaleY(0.0F);
         holder.followRemoveIcon.setAlpha(0.0f);
      }

      AppUtils.loadImage(context, model.thumb, holder.profilePic, ContextCompat.getDrawable(context, R.drawable.img_profilethumb));
   }

   public void unbindHolder(FriendViewHolder holder) {
      Glide.clear(holder.profilePic);
      // Hiding the comment here is harmless, because every branch of bindHolder sets its
      // visibility again.
      holder.commentText.setVisibility(View.GONE);
   }

   @Override
   public int getLayoutRes() {
      return R.layout.friend_list_item;
   }

   @Override
   public void bindView(RecyclerView.ViewHolder holder, List payloads) {
      bindHolder((FriendViewHolder) holder, payloads);
   }

   @Override
   public void unbindView(RecyclerView.ViewHolder holder) {
      unbindHolder((FriendViewHolder) holder);
   }

   @Override
   public int getType() {
      // Returns the same id as getLayoutRes, so the adapter treats every FriendListItem2 as one
      // view type and shares holders among them.
      return R.layout.friend_list_item;
   }

   /**
    * Read on each bind, so it must be set before the row is bound to take effect; it defaults to
    * false.
    */
   public boolean showDescription = false;

   public static class FriendViewHolder extends RecyclerView.ViewHolder {
      public AppCompatTextView nameText;
      public AppCompatTextView commentText;
      public ImageView profilePic;
      public ImageView followAddIcon;
      public ImageView followRemoveIcon;
      public ImageView verifiedBadge;
      /**
       * Click target for FollowItemClick, which returns it from its onBind.
       */
      public View followersContainer;

      public TextLinkifier animationHelper = new TextLinkifier();

      public FriendViewHolder(View itemView) {
         super(itemView);

         profilePic = itemView.findViewById(R.id.profilePic);
         verifiedBadge = itemView.findViewById(R.id.verifiedBadge);
         followersContainer = itemView.findViewById(R.id.followersContainer);
         followAddIcon = itemView.findViewById(R.id.followersListAdd);
         followRemoveIcon = itemView.findViewById(R.id.followersListRemove);
         nameText = itemView.findViewById(R.id.name);
         commentText = itemView.findViewById(R.id.comment);
      }
   }
}
