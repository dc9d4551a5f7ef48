/*
 * Handles taps on a friend row's follow control. It flips the user's followed flag at once and
 * animates the add and remove icons to match. Following sends the request right away through
 * follow(). Unfollowing shows an undo snackbar and leaves the request to FollowUndoCallback. A
 * failed request restores the flag's value from before the tap.
 */
package app.ui.items;

import app.util.AppUtils;
import androidx.core.content.ContextCompat;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;


import app.model2.FeedUserItem;
import app.feed2.AppLog;
import app.util.SnackbarHelper;
import app.util.ViewUtils;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.google.android.material.snackbar.Snackbar;

public final class FollowItemClick extends ClickEventHook {

   public SnackbarHelper snackbarHelper = new SnackbarHelper();

   /**
    * untoggle is the value restored on failure and toggleVal is the value sent. On success only
    * AppController.followChanged is set, because callers have already updated the model.
    */
   public final void follow(FeedUserItem user, boolean untoggle, final boolean toggleVal) {
      AppUtils.setFollowing(user.userName, toggleVal, new com.android.volley.Response.Listener<String>() {
         @Override
         public void onResponse(String response) {
            AppController.followChanged = true;
         }
      }, new com.android.volley.Response.ErrorListener() {
         @Override
         public void onErrorResponse(com.android.volley.VolleyError error) {
            AppLog.logInfo(FriendListItem2.logTag(), "doFollow onErrorResponse " + error);
            user.setFollowed(untoggle);
         }
      });
   }

   @Override
   public void onClick(View v, int pos, FastAdapter adapter, IItem clicked) {
      FriendListItem2 item = (FriendListItem2) clicked;
      if (item == null || item.getModel() == null) {
         return;
      }

      snackbarHelper.dismissCurrent();

      FeedUserItem model = (FeedUserItem) item.getModel();
      boolean untoggle = model.isFollowed();
      boolean toggleVal = !untoggle;
      // The model changes before any request is made, so a followed user reads as unfollowed while
      // the snackbar is showing.
      model.setFollowed(toggleVal);
      if(untoggle){
         //show undo button and text
         animateFollowButtons(v, false);
         // Assumes the row's context is an Activity, because the snackbar is anchored to that
         // Activity's R.id.root view.
         Activity a = (Activity) v.getContext();
         Snackbar snackbar = snackbarHelper.showSnackbar(a.findViewById(R.id.root), a.getString(R.string.m_UNFOLLOWED_USER),
                 a.getString(R.string.m_UNDO), Snackbar.LENGTH_LONG, new FollowUndoCallback(this, model, v));
         snackbar.setActionTextColor(ContextCompat.getColor(a, R.color.colorAccent));

         // style snackbar
         ViewUtils.styleSnackbar(snackbar);

      } else {
         //toggle UI
         animateFollowButtons(v, toggleVal);
         follow(model, untoggle, toggleVal);
      }
   }

   @Override
   public View onBind(RecyclerView.ViewHolder viewHolder) {
      if (viewHolder instanceof FriendListItem2.FriendViewHolder) {
         return ((FriendListItem2.FriendViewHolder) viewHolder).followersContainer;
      }
      return null;
   }

   /**
    * With followed true, the add icon shrinks and fades to 0 and the remove icon grows to 1. Both
    * icons are looked up under v, which is the followers container returned by onBind.
    */
   public final void animateFollowButtons(View v, boolean followed) {
      v.findViewById(R.id.followersListAdd).animate().scaleX(followed ? 0.0F : 1.0F).scaleY(followed ? 0.0F : 1.0F).alpha(followed ? 0.0f : 1.0f);
      v.findViewById(R.id.followersListRemove).animate().scaleX(followed ? 1.0F : 0.0F).scaleY(followed ? 1.0F : 0.0F).alpha(followed ? 1.0f : 0.0f);
   }

}
