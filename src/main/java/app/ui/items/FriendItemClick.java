package app.ui.items;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.di.Navigator;
import app.model2.FeedUserItem;
import b.f.a.b_2;
import b.f.a.n.a;

import java.util.Arrays;
import java.util.List;

public final class FriendItemClick extends a {

   public final Navigator handler;

   public FriendItemClick(Navigator handler) {
      this.handler = handler;
   }

   @Override
   public void a(View v, int pos, b_2 adapter, b.f.a.i_2 item) {
      // Assumes the clicked item is a FriendListItem2 holding a FeedUserItem; any other type
      // throws ClassCastException.
      handler.openHistoryEntry((FeedUserItem) ((FriendListItem2) item).g);
   }

   @Override
   public List<View> b(RecyclerView.ViewHolder viewHolder) {
      if (viewHolder instanceof FriendListItem2.FriendViewHolder) {
         // The profile picture and the name open the user; other holders yield null.
         return Arrays.asList(((FriendListItem2.FriendViewHolder) viewHolder).profilePic, (((FriendListItem2.FriendViewHolder) viewHolder).nameText));
      }
      return null;
   }

}
