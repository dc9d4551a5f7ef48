/*
 * Routes taps on explore list rows through the owner's presenter: FriendListItem rows open their
 * label as a hashtag and FriendListItem2 rows open their user.
 */
package app.ui;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;

import android.view.View;


import app.ui.items.FriendListItem;
import app.ui.items.FriendListItem2;
import app.model2.FeedUserItem;

public class ItemClickListener implements FastAdapter.OnClickListener {
	public final ExploreFragment owner;

	public ItemClickListener(ExploreFragment owner) {
		this.owner = owner;
	}

	@Override
	public boolean onClick(View v, IAdapter adapter, IItem item, int position) {

		if (item instanceof FriendListItem) {
			owner.presenter.openHashtag(((FriendListItem) item).label);
		} else if (item instanceof FriendListItem2) {
			owner.presenter.openUser((FeedUserItem) ((FriendListItem2) item).getModel());
		}
		// Returning false leaves the click unconsumed, so other FastAdapter click handling can
		// still run.
		return false;
	}
}
