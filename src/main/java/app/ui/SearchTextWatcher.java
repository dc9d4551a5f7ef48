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
		ExploreFragment owner = this.owner;

		// Cancel any outstanding request
		if (owner.currentRequest != null) {
			if (!owner.currentRequest.j) {
				owner.currentRequest.j = true;
				owner.currentRequest = null;
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		ExploreFragment owner = this.owner;

		// Two or more characters start a search; empty or one-character text does not.
		if (s.length() > 1) {
			owner.searchText(s.toString());
		} else {
			owner.searchAdapter.b();
		}
	}
}
