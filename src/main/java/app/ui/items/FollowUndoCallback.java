package app.ui.items;

import android.view.View;

import app.model2.FeedUserItem;
import app.util.SnackbarHelper.SnackbarCallback;

/**
 * Snackbar callback for a pending unfollow of one FeedUserItem.
 */
public class FollowUndoCallback implements SnackbarCallback {

   public final FollowItemClick owner;
   public final FeedUserItem item;
   public final View itemView;

   public FollowUndoCallback(FollowItemClick owner, FeedUserItem item, View itemView) {
      this.owner = owner;
      this.item = item;
      this.itemView = itemView;
   }

   @Override
   public void onAction() {
      // Undo only restores the local state and icons; no request is made.
      item.setFollowed(true);
      owner.animateFollowButtons(itemView, true);
   }

   @Override
   public void onDismiss() {
      // Runs when the snackbar goes away: the unfollow is sent now; if the request fails, follow()
      // sets the model back to followed.
      owner.follow(item, true, false);
   }
}
