/*
 * Forwards every click to ExploreFragment.hideSearchFromBack for the owning fragment.
 */
package app.ui;

import android.view.View;

public class HostClickListener implements View.OnClickListener {
	public final ExploreFragment owner;

	public HostClickListener(ExploreFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		ExploreFragment.hideSearchFromBack(owner);
	}
}
