/*
 * Click handler that empties the fragment's search field. It reads searchInput at click time, so
 * the fragment's onCreateView must already have run.
 */
package app.location.providers;

import android.view.View;

public class ClearClickListener implements View.OnClickListener {
    public final VenueSearchFragment fragment;

    public ClearClickListener(VenueSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.searchInput.clearText();
    }
}
