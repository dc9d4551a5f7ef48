/*
 * Opens a user's history entry through the Navigator when the profile picture or the name of a
 * FriendListItem2 row is tapped.
 */
package app.ui.items;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.listeners.ClickEventHook;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.di.Navigator;
import app.model2.FeedUserItem;

import java.util.Arrays;
import java.util.List;

public final class FriendItemClick extends ClickEventHook {

   public final Navigator handler;

   public FriendItemClick(Navigator handler) {
      this.handler = handler;
   }

   @Override
   public void onClick(View v, int pos, FastAdapter adapter, IItem item) {
      // Assumes the clicked item is a FriendListItem2.
      handler.openHistoryEntry((FeedUserItem) ((FriendListItem2) item).getModel());
   }

   @Override
   public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
      if (viewHolder instanceof FriendListItem2.FriendViewHolder) {
         // Binding both views lets either one open the entry; other holder types return null and
         // get no listener.
         return Arrays.asList(((FriendListItem2.FriendViewHolder) viewHolder).profilePic, (((FriendListItem2.FriendViewHolder) viewHolder).nameText));
      }
      return null;
   }

}
