/*
 * Starts a search in the message details fragment with the text in its search input when a view is
 * clicked.
 */
package com.beltevik.lansator.messaging;

import android.view.View;

class SearchClickListener implements View.OnClickListener{

    final MessageDetailsFragment fragment;

    SearchClickListener(final MessageDetailsFragment messageDetailsFragment) {
        fragment = messageDetailsFragment;
    }

    @Override
    public void onClick(View v) {
        // Reads the input at click time, so the search uses the latest typed text.
        fragment.searchForString(fragment.searchInput.getText().toString());
    }

}
