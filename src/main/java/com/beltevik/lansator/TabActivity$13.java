/*
 * Click handler that hides the tab strip and moves to the find-friends screen, tagged
 * "fragment_friends", with no arguments.
 */
package com.beltevik.lansator;

import android.view.View;

import com.beltevik.lansator.friends.FindFriendsFragment;

class TabActivity$13 implements View.OnClickListener {
	final TabActivity tabActivity;

	TabActivity$13(final TabActivity tabActivity) {
		this.tabActivity = tabActivity;
	}

	public void onClick(final View view) {
		// A null view does nothing.
		if (view != null) {
			tabActivity.tabLayout.setVisibility(View.GONE);
			tabActivity.segueWithArgs(new FindFriendsFragment(), null, "fragment_friends");
		}
	}
}
