/*
 * Click handler that opens an ExploreFragment's search interface through its static showSearchUi
 * helper.
 */
package app.ui;

import android.view.View;

public class LansatorClickListener implements View.OnClickListener {
    public final ExploreFragment fragment;

    public LansatorClickListener(ExploreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ExploreFragment.showSearchUi(fragment);
    }
}
