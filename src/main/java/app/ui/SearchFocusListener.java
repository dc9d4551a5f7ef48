/*
 * Shows the owner's search UI on focus and runs the search again when at least two characters are
 * typed; losing focus calls hideSearchFromBack.
 */
package app.ui;

import android.view.View;

public class SearchFocusListener implements View.OnFocusChangeListener {
	public final ExploreFragment owner;

	public SearchFocusListener(ExploreFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		if (hasFocus) {
			ExploreFragment.showSearchUi(owner);
			if (this.owner.searchInput.getText().length() > 1) {
				this.owner.search(this.owner.searchInput.getText().toString());
			}
		} else {
			ExploreFragment.hideSearchFromBack(owner);
		}
	}
}
