/*
 * Runs when the explore search field's clear control fires: it empties the search text and removes
 * the suggestion adapter's items.
 */
package app.ui;

import com.beltevik.lansator.views.widgets.ClearableAutoCompleteTextView;

public class ClearTextListener implements ClearableAutoCompleteTextView.OnClearListener {
    public final ExploreFragment fragment;

    public ClearTextListener(ExploreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClear() {
        fragment.searchInput.setText("");
        fragment.searchAdapter.clear();
    }
}
