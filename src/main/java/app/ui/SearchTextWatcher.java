/*
 * Cancels the owner's pending search on each edit, then searches once the text has at least two
 * characters and clears the search results otherwise.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

public class SearchTextWatcher implements TextWatcher {
	public final ExploreFragment owner;

	public SearchTextWatcher(ExploreFragment owner) {
		this.owner = owner;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Cancel any outstanding request
		if (owner.currentRequest != null) {
			if (!owner.currentRequest.isCanceled()) {
				owner.currentRequest.cancel();
				owner.currentRequest = null;
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

		// One character or none clears the results: "a" clears and "ab" searches.
		if (s.length() > 1) {
			ExploreFragment.searchText(owner, s.toString());
		} else {
			owner.searchAdapter.clear();
		}
	}
}
