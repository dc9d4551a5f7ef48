package app.ui;

import android.view.View;

import b.f.a.b_2;
import b.f.a.c;
import b.f.a.i_2;

import app.ui.items.FriendListItem;
import app.ui.items.FriendListItem2;
import app.model2.FeedUserItem;

public class ItemClickListener implements b_2.f_2 {
	public final ExploreFragment owner;

	public ItemClickListener(ExploreFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean a(View v, c adapter, i_2 item, int position) {
		ExploreFragment owner = this.owner;

		// Label items and user items go to different presenter calls; any other item type is
		// ignored.
		if (item instanceof FriendListItem) {
			owner.presenter.onLabelSelected(((FriendListItem) item).label);
		} else if (item instanceof FriendListItem2) {
			owner.presenter.onUserSelected((FeedUserItem) ((FriendListItem2) item).g);
		}
		return false;
	}
}
