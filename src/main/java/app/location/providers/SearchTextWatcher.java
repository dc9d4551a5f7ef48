package app.location.providers;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Searches the venues again with the typed text each time the search field changes.
 */
public class SearchTextWatcher implements TextWatcher {
    public final VenueSearchFragment fragment;

    public SearchTextWatcher(VenueSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        fragment.searchText = s.toString();
        fragment.searchVenues();
    }
}
